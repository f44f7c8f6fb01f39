/*
 * Creates a new View array of length n with every slot null; a negative n throws
 * NegativeArraySizeException.
 */
package app.playerui;

import android.util.Range;
import android.view.View;

import com.annimon.stream.function.IntFunction;

public final class ViewArrayFactory implements IntFunction {
    public static final ViewArrayFactory INSTANCE;

    static {
        INSTANCE = new ViewArrayFactory();
    }

    @Override
    public final Object apply(final int n) {
        final Range<Float> range = TransportFragment.PLAYBACK_SPEED_RANGE;
        return new View[n];
    }
}
