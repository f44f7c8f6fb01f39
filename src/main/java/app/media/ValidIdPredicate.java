package app.media;

import util.function.w_2;

public final class ValidIdPredicate implements w_2 {

    public static final ValidIdPredicate instance = new ValidIdPredicate();

    @Override
    public final boolean a(long arg0) {
        // Only -1 is rejected. Every other value passes, including 0 and other negatives.
        return arg0 != -1L;
    }
}
