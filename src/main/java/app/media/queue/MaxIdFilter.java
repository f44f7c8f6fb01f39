/*
 * Long predicate that keeps only values at or below a fixed limit.
 */
package app.media.queue;

import com.annimon.stream.function.LongPredicate;

public final class MaxIdFilter implements LongPredicate {

    public final long limit;

    public MaxIdFilter(long limit) {
        this.limit = limit;
    }

    @Override
    public boolean test(long value) {
        // The limit is inclusive: with a limit of 10, 10 passes and 11 fails.
        return value <= this.limit;
    }
}
