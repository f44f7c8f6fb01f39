package app.archive.segments;

import util.function.i_2;

public final class SegmentArgsFunction implements i_2<SegmentTasks.SegmentBookmarkLookup.SegmentKey, v1.u_2<String>> {

    public static final SegmentArgsFunction INSTANCE = new SegmentArgsFunction();

    @Override
    public v1.u_2<String> apply(SegmentTasks.SegmentBookmarkLookup.SegmentKey segmentKey) {
        // Same title, artist, album order as the selection columns; nulls stay in place.
        return v1.u_2.l0(new String[]{segmentKey.title, segmentKey.artist, segmentKey.album});
    }
}
