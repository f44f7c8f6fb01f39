/*
 * Builds a TrackItem from each Bundle it maps, passing null as the first argument and the ItemKind
 * fixed at construction, so one instance turns a stream of Bundles into items of a single kind.
 */
package app.playback2;

import android.os.Bundle;

import app.segments.SegmentAdapter;
import com.annimon.stream.function.Function;

public final class TrackItemFactory implements Function {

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
