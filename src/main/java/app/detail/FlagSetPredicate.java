package app.detail;

import app.nowplaying.info.SegmentLastfmFragment;

import util.function.a0_2;

public final class FlagSetPredicate
        implements a0_2 {

    public static final FlagSetPredicate INSTANCE = new FlagSetPredicate();

    @Override
    public final boolean test(final Object o_) {
        return ((SegmentLastfmFragment) o_).A;
    }
}
