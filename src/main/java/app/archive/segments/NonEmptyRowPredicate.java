/*
 * Keeps a parsed segment when its title or its artist is non-empty; TextUtils.isEmpty counts null
 * as empty.
 */
package app.archive.segments;

import android.text.TextUtils;

import app.feed2.SegmentsParser;

import com.annimon.stream.function.Predicate;

public final class NonEmptyRowPredicate implements Predicate<SegmentsParser.Segment> {

    public static final NonEmptyRowPredicate INSTANCE = new NonEmptyRowPredicate();

    @Override
    public boolean test(SegmentsParser.Segment row) {
        return !TextUtils.isEmpty(row.title) || !TextUtils.isEmpty(row.artist);
    }
}
