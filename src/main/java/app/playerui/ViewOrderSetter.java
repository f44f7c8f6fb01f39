/*
 * Indexed consumer that stores each status token in TransportFragment.STATE_TINTS with
 * Integer.MAX_VALUE minus its index, so index 0 maps to 2147483647 and index 1 to 2147483646.
 */
package app.playerui;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.IndexedConsumer;

public final class ViewOrderSetter implements IndexedConsumer {
    public static final ViewOrderSetter INSTANCE;

    static {
        INSTANCE = new ViewOrderSetter();
    }

    @Override
    public final void accept(final int n, final Object o) {
        TransportFragment.STATE_TINTS.put((StatusToken) o, Integer.MAX_VALUE - n);
    }
}
