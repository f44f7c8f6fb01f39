/*
 * Shared predicate that is true when the given SegmentLastfmFragment is detached; an argument of
 * any other type fails the cast.
 */
package app.detail;

import app.nowplaying.info.SegmentLastfmFragment;

import com.annimon.stream.function.Predicate;

public final class FlagSetPredicate
        implements Predicate {

    public static final FlagSetPredicate INSTANCE = new FlagSetPredicate();

    @Override
    public final boolean test(final Object o_) {
        return ((SegmentLastfmFragment) o_).isDetached();
    }
}
