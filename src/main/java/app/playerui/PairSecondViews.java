/*
 * Returns the second element of an android.util.Pair cast to View[]; a second element of any other
 * type throws ClassCastException.
 */
package app.playerui;

import android.util.Pair;
import android.view.View;

import com.annimon.stream.function.Function;

public final class PairSecondViews implements Function {
    public static final PairSecondViews INSTANCE;

    static {
        INSTANCE = new PairSecondViews();
    }

    @Override
    public final Object apply(final Object o) {
        return (View[]) ((Pair) o).second;
    }
}
