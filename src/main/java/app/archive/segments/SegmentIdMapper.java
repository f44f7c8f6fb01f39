/*
 * Turns one parsed segment, together with its position in the list, into the ContentValues of a
 * row for a fixed playlist entry. It is used as an indexed stream map, so the first segment gets
 * sort order 0, the second 1, and so on.
 */
package app.archive.segments;

import android.content.ContentValues;

import app.feed2.SegmentsParser;
import data.provider.SegmentColumns;
import com.annimon.stream.function.IndexedFunction;

/**
 * Builds the values of one segment row of the entry; the index becomes its sort order.
 */
public final class SegmentIdMapper implements IndexedFunction {
   public final long entryId;

   public SegmentIdMapper(long entryId) {
      this.entryId = entryId;
   }

   @Override
   public final Object apply(int index, Object value) {
      final SegmentsParser.Segment segment = (SegmentsParser.Segment)value;
      // Seven columns at most: entry id, sort order, start offset, title, artist, album and set
      // break.
      final ContentValues values = new ContentValues(7);
      values.put(SegmentColumns.PLAYLIST_ENTRY_ID.columnName(), this.entryId);
      values.put(SegmentColumns.SORT_ORDER.columnName(), index);
      // A segment without a start offset leaves the column out.
      if (segment.startOffset != null) {
         values.put(SegmentColumns.START_OFFSET.columnName(), segment.startOffset.toMillis());
      }
      values.put(SegmentColumns.TITLE.columnName(), segment.title);
      values.put(SegmentColumns.ARTIST.columnName(), segment.artist);
      values.put(SegmentColumns.ALBUM.columnName(), segment.album);
      values.put(SegmentColumns.SET_BREAK.columnName(), segment.setBreak);
      return values;
   }
}
