/*
 * Predicate that keeps pairs whose first element, an Integer, is not zero. A non-Integer first
 * element throws ClassCastException, and a null one throws NullPointerException.
 */
package app.playlist;

import android.util.Pair;

import com.annimon.stream.function.Predicate;

public final class NonZeroPairFilter
        implements Predicate {
    public static final app.playlist.NonZeroPairFilter INSTANCE = new app.playlist.NonZeroPairFilter();

    @Override
    public boolean test(Object item) {
        return ((Integer)((Pair)item).first).intValue() != 0;
    }
}
