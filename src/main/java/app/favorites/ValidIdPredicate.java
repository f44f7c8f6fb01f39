/*
 * Rejects only -1; every other ID, including 0 and other negatives, passes.
 */
package app.favorites;

import com.annimon.stream.function.LongPredicate;

public final class ValidIdPredicate implements LongPredicate {
    public static final ValidIdPredicate INSTANCE = new ValidIdPredicate();

    public ValidIdPredicate() {
        super();
    }

    @Override
    public boolean test(long id) {
        return id != -1L;
    }
}
