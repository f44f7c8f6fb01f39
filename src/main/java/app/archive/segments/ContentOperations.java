/*
 * Builds two batch operations for segment data: an insert of a playlist entry row and an update of
 * one show bookmark row. Both methods return a ready ContentProviderOperation without applying it.
 */
package app.archive.segments;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;

import org.threeten.bp.Instant;

public final class ContentOperations {

    public static ContentProviderOperation newInsertOperation(ContentValues values,
                                                                 long playlistId, int sortOrder) {
        // Works on a copy, so the caller's ContentValues get no playlist id, date or sort order
        // from this method.
        final ContentValues copiedValues = new ContentValues(values);
        copiedValues.put(PlaylistEntryColumns.PLAYLIST_ID.columnName(), Long.valueOf(playlistId));
        final String colDatePublished = PlaylistEntryColumns.DATE_PUBLISHED.columnName();
        // A publish date supplied by the caller wins; only a missing one gets Instant.now().getEpochSecond().
        if (!copiedValues.containsKey(colDatePublished)) {
            copiedValues.put(colDatePublished, Long.valueOf(Instant.now().getEpochSecond()));
        }
        // A sortOrder of -1 leaves the sort order column unset; PlaylistInsertMapper, for example,
        // always passes -1.
        if (sortOrder != -1) {
            copiedValues.put(PlaylistEntryColumns.SORT_ORDER.columnName(), Integer.valueOf(sortOrder));
        }
        return ContentProviderOperation.newInsert(ProviderContract.PlaylistEntries.CONTENT_URI)
                .withValues(copiedValues).build();
    }

    public static ContentProviderOperation newUpdateOperation(ContentValues values, long rowId,
                                                                 String selection, String[] selectionArgs) {
        // The row id is appended to the show bookmarks URI, so the update targets that single row.
        final ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(ContentUris.withAppendedId(ProviderContract.ShowBookmarks.CONTENT_URI, rowId))
                .withValues(values);
        // With a null selection, selectionArgs are not attached at all.
        if (selection != null) {
            builder.withSelection(selection, selectionArgs);
        }
        return builder.build();
    }
}
