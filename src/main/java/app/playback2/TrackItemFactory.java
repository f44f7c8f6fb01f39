package app.playback2;

import android.os.Bundle;

import app.segments.SegmentAdapter;

/**
 * Wraps each Bundle in a TrackItem of the kind fixed at construction. The first argument is always
 * null.
 */
public final class TrackItemFactory implements w1.i_2 {

    public final SegmentAdapter.ItemKind source;

    public TrackItemFactory(SegmentAdapter.ItemKind source) {
        this.source = source;
    }

    @Override
    public final Object apply(Object o) {
        SegmentAdapter.ItemKind kind = source;
        Bundle b = (Bundle) o;

        return new TrackItem(null, b, kind);
    }
}
