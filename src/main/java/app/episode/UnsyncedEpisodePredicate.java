/*
 * Checks one condition, chosen by a flag, against a playlist entry row held as ContentValues. Flag
 * ordinal 0 asks ProviderBatchOps.hasOnlyFirstId about the row's archive and episode ids. Ordinal
 * 1 is true when the row has no segments-updated timestamp.
 */
package app.episode;

import android.content.ContentValues;

import app.archive.segments.ProviderBatchOps;

import data.provider.PlaylistEntryColumns;
import com.annimon.stream.function.Predicate;

public final class UnsyncedEpisodePredicate implements Predicate<MediaSessionCallback.SegmentsUpdateTask.Flag> {
   public final ContentValues values;

   @Override
   public final boolean test(MediaSessionCallback.SegmentsUpdateTask.Flag flag) {
      ContentValues contentValues = this.values;
      // Dispatch goes by ordinal position, so reordering the Flag constants changes which test
      // runs; any ordinal beyond 1 throws IllegalStateException.
      switch (flag.ordinal()) {
         case 0:
            return ProviderBatchOps.hasOnlyFirstId(
               contentValues.getAsInteger(PlaylistEntryColumns.ARCHIVE_ID.columnName()),
               contentValues.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName())
            );
         case 1:
            return contentValues.getAsLong(PlaylistEntryColumns.DATE_SEGMENTS_UPDATED.columnName()) == null;
         default:
            throw new IllegalStateException();
      }
   }

   public UnsyncedEpisodePredicate(ContentValues values) {
      this.values = values;
   }
}
