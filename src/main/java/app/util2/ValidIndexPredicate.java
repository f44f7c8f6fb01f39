package app.util2;

import util.function.q_2;

/**
 * Rejects only -1; every other value, including other negatives, passes.
 */
public final class ValidIndexPredicate implements q_2 {
    public static final ValidIndexPredicate INSTANCE = new ValidIndexPredicate();

    @Override
    public final boolean a(final int index) {
        return index != -1;
    }
}
