/*
 * Supplies the constant string "?" on every call. One shared instance serves all callers.
 */
package app.nowplaying.player;

import com.annimon.stream.function.Supplier;

public final class DefaultTextSupplier implements Supplier {

    public static final DefaultTextSupplier INSTANCE = new DefaultTextSupplier();

    @Override
    public final Object get() {
        return "?";
    }
}
