/*
 * Builds one track segment item per parsed segment for an indexed stream, marking the row at the
 * stored position as now playing when the adapter is in live mode. It also decides which rows can
 * be selected: in an editable adapter, only segments with a start offset are enabled.
 */
package app.segments;

import app.feed2.SegmentsParser.Segment;

import com.annimon.stream.function.IndexedFunction;
import org.threeten.bp.Duration;

public final class ItemFactory implements IndexedFunction<Segment, TrackSegmentItem> {
    public final PlaylistSegmentAdapter adapter;
    public final int position;
    public final SegmentAdapter.ItemKind section;

    @Override
    public TrackSegmentItem apply(int i, Segment segment) {
        final PlaylistSegmentAdapter adapter = this.adapter;
        final int position = this.position;
        final SegmentAdapter.ItemKind section = this.section;
        // Example: with position 3, the item built for i = 3 is the highest line, and it is marked
        // now playing only if adapter.liveMode is also true.
        final boolean highestLine = i == position;
        final boolean nowPlayingLine = highestLine && adapter.liveMode;
        // A now-playing line without startOffset is replaced by a copy that carries Duration.ZERO,
        // keeping its title, artist and album.
        if (nowPlayingLine && segment.startOffset == null) {
            segment = new Segment(Duration.ZERO, segment.title, segment.artist, segment.album);
        }
        final TrackSegmentItem item = new TrackSegmentItem(null, segment, section);
        // A non-editable adapter enables every row. The now-playing row is always enabled because
        // the step above gave it a non-null offset.
        item.setEnabled(!adapter.editable || segment.startOffset != null);
        if (nowPlayingLine) {
            item.nowPlaying = true;
        }
        return item;
    }

    public ItemFactory(PlaylistSegmentAdapter adapter, int position, SegmentAdapter.ItemKind section) {
        this.adapter = adapter;
        this.position = position;
        this.section = section;
    }
}
