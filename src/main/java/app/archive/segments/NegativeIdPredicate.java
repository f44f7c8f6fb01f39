/*
 * Matches only the id -1; other negative ids such as -2 do not match.
 */
package app.archive.segments;

import com.annimon.stream.function.LongPredicate;

public final class NegativeIdPredicate implements LongPredicate {

    public static final NegativeIdPredicate INSTANCE = new NegativeIdPredicate();

    @Override
    public boolean test(long value) {
        return value == -1L;
    }
}
