package app.media;

import com.annimon.stream.function.LongPredicate;

/**
 * Accepts every long except -1, so a stream filtered with it drops all -1 entries.
 */
public final class ValidIdPredicate implements LongPredicate {

    public static final ValidIdPredicate instance = new ValidIdPredicate();

    @Override
    public final boolean test(long arg0) {
        return arg0 != -1L;
    }
}
