/*
 * Accepts every int except -1, dropping selected IDs that findPositionForId could not place when
 * positions are recomputed.
 */
package app.actions;

import com.annimon.stream.function.IntPredicate;

public final class NotMinusOnePredicate implements IntPredicate {

    public static final NotMinusOnePredicate INSTANCE = new NotMinusOnePredicate();

    @Override
    public final boolean test(int value) {
        return (value != -1);
    }

}
