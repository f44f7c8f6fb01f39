/*
 * Labels a seek history entry with the title, artist, album and time bounds of the segment playing
 * at its position. The entry always keeps the history time and position, and the label fields are
 * set only when a segment is found.
 */
package app.player.expanded;

import android.content.ContentValues;
import android.os.Bundle;

import app.episode.MediaSessionCallback;
import data.provider.SegmentColumns;
import playback.dialog.PlaybackPositionDialog;

import com.annimon.stream.function.Function;

import java.util.List;

import org.threeten.bp.Duration;

/**
 * Turns a seek history entry into a dialog entry, labelled with the segment playing at its
 * position. The segments must be in playback order and all have a start offset.
 */
public final class MetadataMapper implements Function<Object, PlaybackPositionDialog.Entry> {

    public final List<Bundle> segments;

    public MetadataMapper(List<Bundle> segments) {
        this.segments = segments;
    }

    @Override
    public PlaybackPositionDialog.Entry apply(Object o) {
        MediaSessionCallback.SeekHistoryEntry historyEntry = (MediaSessionCallback.SeekHistoryEntry) o;
        PlaybackPositionDialog.Entry entry = new PlaybackPositionDialog.Entry(historyEntry.time, historyEntry.position);
        Bundle segment = null;
        // Example: segments starting at 0, 60,000 and 180,000 ms with a position of 90 s take the
        // first two, stop at 180,000, and pick the one at 60,000. A position before the first
        // start leaves segment null.
        for (Bundle candidate : segments) {
            // getLong gives 0 for a missing offset, which would count such a segment as starting
            // at the beginning.
            Duration start = Duration.ofMillis(candidate.getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET));
            // The last segment that starts at or before the position is the one playing there.
            if (start.compareTo(historyEntry.position) > 0) {
                break;
            }
            segment = candidate;
        }
        // With no segment the entry has no labels and no bounds.
        if (segment != null) {
            ContentValues values = segment.getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
            if (values != null) {
                entry.title = values.getAsString(SegmentColumns.TITLE.columnName());
                entry.artist = values.getAsString(SegmentColumns.ARTIST.columnName());
                entry.album = values.getAsString(SegmentColumns.ALBUM.columnName());
            }
            entry.segmentStart = Duration.ofMillis(segment.getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET));
            // Without a duration segmentEnd is left unset. Start 60,000 ms with duration 120,000
            // ms gives an end of 180,000 ms.
            if (segment.containsKey(MediaSessionCallback.SEGMENTS_DURATION)) {
                entry.segmentEnd = entry.segmentStart.plusMillis(segment.getLong(MediaSessionCallback.SEGMENTS_DURATION));
            }
        }
        return entry;
    }
}
