/*
 * Inclusive upper-bound test for long streams: with limit 10, the value 10 passes and 11 fails.
 */
package app.cast;

import com.annimon.stream.function.LongPredicate;

public final class LongUpperBoundPredicate implements LongPredicate {

    public final long limit;

    public LongUpperBoundPredicate(long limit) {
        this.limit = limit;
    }

    @Override
    public boolean test(long value) {
        return value <= limit;
    }
}
