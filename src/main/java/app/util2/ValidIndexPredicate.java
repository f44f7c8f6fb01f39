/*
 * Predicate shared through INSTANCE that accepts every index except -1, the usual not-found index.
 */
package app.util2;

import com.annimon.stream.function.IntPredicate;

public final class ValidIndexPredicate implements IntPredicate {
    public static final ValidIndexPredicate INSTANCE = new ValidIndexPredicate();

    @Override
    public final boolean test(final int index) {
        return index != -1;
    }
}
