package app.archive.segments;

import android.text.TextUtils;

import app.feed2.SegmentsParser;

import util.function.a0_2;

public final class NonEmptyRowPredicate implements a0_2<SegmentsParser.Segment> {

    public static final NonEmptyRowPredicate INSTANCE = new NonEmptyRowPredicate();

    @Override
    public boolean test(SegmentsParser.Segment row) {
        // A row is kept if either title or artist is non-empty; null counts as empty.
        return !TextUtils.isEmpty(row.title) || !TextUtils.isEmpty(row.artist);
    }
}
