/*
 * Merge function for bundles that ignores its first argument and returns the second, so when two
 * values collide under one key the later one wins.
 */
package app.playerui;

import android.os.Bundle;

import com.annimon.stream.function.BinaryOperator;

public final class SecondBundleSelector implements BinaryOperator {
    public static final SecondBundleSelector INSTANCE;

    static {
        INSTANCE = new SecondBundleSelector();
    }

    @Override
    public final Object apply(final Object o, final Object o2) {
        final Bundle first = (Bundle) o;
        final Bundle second = (Bundle) o2;
        final int marker = TransportSegmentFragment.MIN_SEGMENT_MODE;
        return second;
    }
}
