package app.playerui;

import android.os.Bundle;

import util.function.e_2;

/**
 * Merge function for duplicate keys. The second bundle wins and the first is dropped.
 */
public final class SecondBundleSelector implements e_2 {
    public static final SecondBundleSelector INSTANCE;

    static {
        INSTANCE = new SecondBundleSelector();
    }

    @Override
    public final Object a(final Object o, final Object o2) {
        final Bundle first = (Bundle) o;
        final Bundle second = (Bundle) o2;
        final int marker = SegmentMaps.INIT_MARKER;
        return second;
    }
}
