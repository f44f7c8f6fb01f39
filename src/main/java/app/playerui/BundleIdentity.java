/*
 * Identity mapping for bundles: returns its argument unchanged after casting it to Bundle, so a
 * non-Bundle argument throws ClassCastException.
 */
package app.playerui;

import android.os.Bundle;

import com.annimon.stream.function.Function;

public final class BundleIdentity implements Function {
    public static final BundleIdentity INSTANCE;

    static {
        INSTANCE = new BundleIdentity();
    }

    @Override
    public final Object apply(final Object o) {
        final Bundle bundle = (Bundle) o;
        final int marker = TransportSegmentFragment.MIN_SEGMENT_MODE;
        return bundle;
    }
}
