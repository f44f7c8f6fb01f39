/*
 * IntPredicate that accepts only -1, the not-found position returned by findPositionByChannelId.
 */
package app.channels;

import com.annimon.stream.function.IntPredicate;

public final class NoPositionPredicate implements IntPredicate {
    public static final NoPositionPredicate INSTANCE = new NoPositionPredicate();

    @Override
    public final boolean test(final int i) {
        return i == -1;
    }
}
