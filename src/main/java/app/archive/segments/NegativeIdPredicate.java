package app.archive.segments;

import util.function.w_2;

public final class NegativeIdPredicate implements w_2 {

    public static final NegativeIdPredicate INSTANCE = new NegativeIdPredicate();

    @Override
    public boolean a(long value) {
        // Matches only -1; other negatives such as -2 do not match.
        return value == -1L;
    }
}
