package segments;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.util.Pair;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;
import app.util2.CursorUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public final class DownloadHelper {

    public static Pair<List<ContentValues>, ContentProviderResult[]> queryAndApplyBatchByIds(ContentResolver contentResolver, ContentObserver contentObserver, CancellationSignal signal, boolean returnRows, long... ids) throws OperationApplicationException, RemoteException {
        if (ids.length == 0) {
            return Pair.create(Collections.emptyList(), new ContentProviderResult[0]);
        }
        List<ContentValues> rows = Collections.emptyList();
        if (returnRows) {
            // A selection with one placeholder per id, so three ids become "_id IN (?, ?, ?)" with
            // the args {"5", "7", "9"}. The rows are read before the delete because afterwards
            // they are gone, and the caller gets them back as the deleted content.
            String selection = String.format("%s IN (%s)", ShowBookmarkColumns._ID.qualifiedName(), Stream
                    .generate(() -> "?")
                    .limit(ids.length)
                    .collect(Collectors.joining(", ")));
            String[] selectionArgs = LongStream.of(ids)
                    .mapToObj(String::valueOf)
                    .toArray(String[]::new);
            try (Cursor cursor = contentResolver.query(ProviderContract.ShowBookmarks.CONTENT_URI, Stream.of(ShowBookmarkColumns.values())
                            .map(ShowBookmarkColumns::qualifiedName)
                            .toArray(String[]::new)
                    , selection, selectionArgs, null, signal)) {
                // A null cursor gives an empty row list. The deletes still run.
                rows = cursor == null ? Collections.emptyList() : CursorUtils.cursorToContentValuesList(cursor, null);
            }
        }

        Uri uri = ProviderContract.ShowBookmarks.CONTENT_URI;
        // one operation per id
        List<ContentProviderOperation> operations = LongStream.of(ids)
                .mapToObj(id -> ContentProviderOperation.newDelete(ContentUris.withAppendedId(uri, id)).build())
                .collect(Collectors.toList());
        // applyBatch takes an ArrayList, so the collected list is copied into one.
        ArrayList<ContentProviderOperation> batch = new ArrayList<>(operations);
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", batch);
        int count = 0;
        // There is one result per delete, in order. An id that matched no row adds 0, so count is
        // the total number of rows removed.
        for (ContentProviderResult operationResult : results) {
            count += operationResult.count;
        }
        // Observers are told only when something was actually deleted. The show list is notified
        // too, as well as the bookmark list.
        if (count > 0) {
            contentResolver.notifyChange(uri, contentObserver);
            contentResolver.notifyChange(ProviderContract.Shows.CONTENT_URI, contentObserver);
        }
        return Pair.create(rows, results);
    }

    /**
     * The ids here are SHOW_ID values, not row ids. They go in unchanged as selection args, and
     * one delete with an IN selection removes every matching bookmark. Unlike the method above,
     * this one notifies only the bookmark uri.
     */
    public static Pair<List<ContentValues>, ContentProviderResult[]> queryAndDeleteByStringIds(ContentResolver contentResolver, ContentObserver contentObserver, CancellationSignal signal, boolean returnRows, String... ids) throws OperationApplicationException, RemoteException {
        ShowBookmarkColumns idColumn = ShowBookmarkColumns.SHOW_ID;

        if (ids.length == 0) {
            return Pair.create(Collections.emptyList(), new ContentProviderResult[0]);
        }
        List<ContentValues> rows = Collections.emptyList();
        if (returnRows) {
            String selection = String.format("%s IN (%s)", idColumn.qualifiedName(), Stream
                    .generate(() -> "?")
                    .limit(ids.length)
                    .collect(Collectors.joining(", ")));
            String[] selectionArgs = ids;
            try (Cursor cursor = contentResolver.query(ProviderContract.ShowBookmarks.CONTENT_URI, Stream.of(ShowBookmarkColumns.values())
                            .map(ShowBookmarkColumns::qualifiedName)
                            .toArray(String[]::new)
                    , selection, selectionArgs, null, signal)) {
                rows = cursor == null ? Collections.emptyList() : CursorUtils.cursorToContentValuesList(cursor, null);
            }
        }
        String where = ids.length == 0 ? null : String.format("%s IN (%s)", idColumn.qualifiedName(), Stream
                .generate(() -> "?")
                .limit(ids.length)
                .collect(Collectors.joining(", ")));
        String[] selectionArgs = ids.length == 0 ? null : ids;

        Uri uri = ProviderContract.ShowBookmarks.CONTENT_URI;
        List<ContentProviderOperation> batch = Collections.singletonList(ContentProviderOperation.newDelete(uri).withSelection(where, selectionArgs).build());
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(batch));
        // The batch holds a single operation, so the first result is its only one.
        ContentProviderResult operationResult = results[0];
        if (operationResult.count > 0) {
            contentResolver.notifyChange(uri, contentObserver);
        }
        return Pair.create(rows, results);
    }

    /**
     * Deletes playlist entries by row id. Their art uri, download id and local uri are read first,
     * because removeDownloadsAndFiles needs them after the rows are gone.
     */
    public static int deleteDownloadsByIds(Context context, ContentObserver contentObserver, CancellationSignal signal
            , String selection, String[] selectionArgs, long... ids) throws OperationApplicationException, RemoteException {
        if (ids.length == 0) {
            return 0;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = Stream.of(PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.DOWNLOAD_ID, PlaylistEntryColumns.LOCAL_URI)
                .map(PlaylistEntryColumns::qualifiedName)
                .toArray(String[]::new);
        String queriedWhere = String.format("%s IN (%s)", PlaylistEntryColumns._ID.qualifiedName(), Stream.generate(() -> "?").limit(ids.length).collect(Collectors.joining(", ")));
        queriedWhere = DatabaseUtils.concatenateWhere(queriedWhere, null);
        Stream<String> mappedStream = LongStream.of(ids)
                .mapToObj(String::valueOf);
        // The appended stream is empty, so the args match the placeholders one to one.
        String[] queriedArgs = Stream.concat(mappedStream, Stream.<String>ofNullable(null)).toArray(String[]::new);
        Uri playlistEntriesUri = ProviderContract.PlaylistEntries.CONTENT_URI;
        ArrayList<ContentValues> rows;
        try (Cursor cursor = contentResolver.query(playlistEntriesUri, projection, queriedWhere, queriedArgs, null, signal)) {
            // With no cursor there are no rows to clean up after, so nothing is deleted and 0 is
            // returned.
            if (cursor == null) {
                return 0;
            }
            rows = CursorUtils.cursorToContentValuesList(cursor, null);
        }
        // With one id the delete goes to the item uri. With several it goes to the collection uri
        // with an IN selection over the same ids.
        Long id = ids.length == 1 ? ids[0] : null;
        Uri deleteUri = id != null ? ContentUris.withAppendedId(playlistEntriesUri, id) : playlistEntriesUri;
        // a single id is addressed by its item uri, so no selection is needed then
        String deleteWhere = null;
        String[] deleteArgs;
        if (ids.length <= 1) {
            deleteArgs = null;
        } else {
            deleteWhere = CursorUtils.joinNonEmpty("AND", new String[]{
                    String.format("%s IN (%s)", PlaylistEntryColumns._ID.qualifiedName(), Stream.generate(() -> "?").limit(ids.length).collect(Collectors.joining(", ")))
            });
            deleteArgs = LongStream.of(ids)
                    .mapToObj(String::valueOf)
                    .toArray(String[]::new);
        }
        Set<ContentProviderOperation> batch = Collections.singleton(ContentProviderOperation.newDelete(deleteUri).withSelection(deleteWhere, deleteArgs).build());
        // applyBatch takes an ArrayList, so the single operation is copied into one.
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(batch));
        ContentProviderResult operationResult = results[0];
        int count = operationResult.count;
        // Downloads and files are removed only once the provider reports deleted rows. They use
        // the rows captured before the delete.
        if (count > 0) {
            removeDownloadsAndFiles(context, rows);
            contentResolver.notifyChange(ProviderContract.Segments.CONTENT_URI, contentObserver);
            // Every requested id gets a notification on its item uri, including ids that matched
            // no row.
            for (Uri notifyUri : LongStream.of(ids).mapToObj(given -> ContentUris.withAppendedId(playlistEntriesUri, given)).collect(Collectors.toList())) {
                contentResolver.notifyChange(notifyUri, contentObserver);
            }
        }
        return count;
    }

    /**
     * The ids are playlist ids. The query gathers the download data of every entry whose
     * PLAYLIST_ID is among them, and then the playlists themselves are deleted.
     */
    public static int deletePlaylistEntriesByIds(Context context, ContentObserver contentObserver, CancellationSignal signal
            , String selection, String[] selectionArgs, long... ids) throws OperationApplicationException, RemoteException {
        if (ids.length == 0) {
            return 0;
        }
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = Stream.of(PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.DOWNLOAD_ID, PlaylistEntryColumns.LOCAL_URI)
                .map(PlaylistEntryColumns::qualifiedName)
                .toArray(String[]::new);
        String queriedWhere = String.format("%s IN (%s)", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), Stream.generate(() -> "?").limit(ids.length).collect(Collectors.joining(", ")));
        queriedWhere = DatabaseUtils.concatenateWhere(queriedWhere, null);
        Stream<String> mappedStream = LongStream.of(ids)
                .mapToObj(String::valueOf);
        String[] queriedArgs = Stream.concat(mappedStream, Stream.<String>ofNullable(null)).toArray(String[]::new);
        Uri playlistEntriesUri = ProviderContract.PlaylistEntries.CONTENT_URI;
        ArrayList<ContentValues> rows;
        try (Cursor cursor = contentResolver.query(playlistEntriesUri, projection, queriedWhere, queriedArgs, null, signal)) {
            if (cursor == null) {
                return 0;
            }
            rows = CursorUtils.cursorToContentValuesList(cursor, null);
        }
        Long id = ids.length == 1 ? ids[0] : null;
        Uri playlistsUri = ProviderContract.Playlists.CONTENT_URI;
        // One id is addressed by its playlist item uri. Several go to the playlists uri with an IN
        // selection on the playlist _ID.
        Uri deleteUri = id != null ? ContentUris.withAppendedId(playlistsUri, id) : playlistsUri;
        // a single id is addressed by its item uri, so no selection is needed then
        String deleteWhere = null;
        String[] deleteArgs;
        if (ids.length <= 1) {
            deleteArgs = null;
        } else {
            deleteWhere = CursorUtils.joinNonEmpty("AND", new String[]{
                    String.format("%s IN (%s)", PlaylistColumns._ID.qualifiedName(), Stream.generate(() -> "?").limit(ids.length).collect(Collectors.joining(", ")))
            });
            deleteArgs = LongStream.of(ids)
                    .mapToObj(String::valueOf)
                    .toArray(String[]::new);
        }
        Set<ContentProviderOperation> batch = Collections.singleton(ContentProviderOperation.newDelete(deleteUri).withSelection(deleteWhere, deleteArgs).build());
        ContentProviderResult[] results = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(batch));
        ContentProviderResult operationResult = results[0];
        int count = operationResult.count;
        if (count > 0) {
            removeDownloadsAndFiles(context, rows);
            contentResolver.notifyChange(ProviderContract.Segments.CONTENT_URI, contentObserver);
            // The projection holds no entry _ID, so the whole entries collection is notified
            // rather than single entry uris.
            contentResolver.notifyChange(playlistEntriesUri, contentObserver);
            // Each requested playlist item uri is notified, whether or not that playlist existed.
            for (Uri playlistUri : LongStream.of(ids).mapToObj(given -> ContentUris.withAppendedId(playlistsUri, given)).collect(Collectors.toList())) {
                contentResolver.notifyChange(playlistUri, contentObserver);
            }
        }
        return count;
    }

}
