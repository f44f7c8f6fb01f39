/*
 * Matches the index -1, the same value the message handler uses for "no playlist preselected".
 */
package app.favorites3;

import com.annimon.stream.function.IntPredicate;

public final class UnselectedIndexPredicate implements IntPredicate {
    public static final UnselectedIndexPredicate INSTANCE = new UnselectedIndexPredicate();

    @Override
    public final boolean test(int index) {
        return index == -1;
    }
}
