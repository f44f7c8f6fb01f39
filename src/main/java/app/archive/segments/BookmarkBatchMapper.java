/*
 * Maps one ContentValues to a ContentProviderOperation that updates an episode bookmark by id.
 * When the values lack the id, it is looked up in the provider from the archive and episode ids,
 * and the null result for unmatched values lets a stream drop them.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import data.provider.ProviderContract;
import com.annimon.stream.function.Function;

/**
 * Builds the update of one episode bookmark. The row is the one with the values' _ID, or else the
 * one with their archive and episode ids. Values that name no stored row give null.
 */
public final class BookmarkBatchMapper implements Function {
   public final String idColumn;
   public final String archiveIdColumn;
   public final String episodeIdColumn;
   public final ContentResolver resolver;

   public BookmarkBatchMapper(String idColumn, String archiveIdColumn, String episodeIdColumn, ContentResolver resolver) {
      this.idColumn = idColumn;
      this.archiveIdColumn = archiveIdColumn;
      this.episodeIdColumn = episodeIdColumn;
      this.resolver = resolver;
   }

   @Override
   public final Object apply(Object value) {
      // The copy keeps the caller's values intact when the id column is removed below.
      final ContentValues values = new ContentValues((ContentValues)value);
      Long id = values.getAsLong(this.idColumn);
      // The id goes into the URI, so it is not written as a column value.
      values.remove(this.idColumn);
      if (id == null) {
         final Integer archiveId = values.getAsInteger(this.archiveIdColumn);
         final Integer episodeId = values.getAsInteger(this.episodeIdColumn);
         // The lookup needs both ids, and either one missing gives null.
         if (archiveId == null || episodeId == null) {
            return null;
         }
         // If several rows match, the first row's id is used, and the cursor is closed on every
         // path. Example: archive 3, episode 7 and matching row 42 give an update of the bookmarks
         // URI with /42 appended.
         try (Cursor cursor = this.resolver.query(ProviderContract.EpisodeBookmarks.CONTENT_URI,
               new String[]{this.idColumn},
               String.format("%s = ? AND %s = ?", this.archiveIdColumn, this.episodeIdColumn),
               new String[]{String.valueOf(archiveId), String.valueOf(episodeId)},
               null)) {
            if (cursor == null || !cursor.moveToFirst()) {
               return null;
            }
            id = cursor.getLong(0);
         }
      }
      return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ProviderContract.EpisodeBookmarks.CONTENT_URI, id))
            .withValues(values).build();
   }
}
