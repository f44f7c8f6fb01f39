/*
 * Exposes the app's SQLite tables through a ContentProvider: each incoming URI is matched to a
 * UriType, which names the base table, whether the URI addresses one row, and its MIME type.
 * Queries read from joined table expressions, so rows arrive with their parent playlist, entry or
 * episode and any matching segment bookmark, while inserts, updates and deletes touch only the
 * base table. Writes notify observers right away, or, inside applyBatch, collect the changed URIs
 * in a per-thread set and send them after the commit. call() exposes three reorderings of playlist
 * entries, each run in its own transaction on playlist_entries.
 */
package com.dalrato.wfmu.content;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.BaseColumns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;
import data.provider.ShowBookmarkColumns;

import database.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Serves the tables of AppDatabaseHelper under the authority of ProviderContract: each table has
 * a dir URI (ProviderContract.Playlists.CONTENT_URI ...) and an item URI per row, the dir URI
 * followed by the row id.
 */
public final class WFMUContentProvider extends ContentProvider {
    /** The code of each URI is the ordinal of its UriType; anything else gives NO_MATCH (-1). */
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Callers switch on these ordinals (0 to 5 playlists, entries and segments, 14 and 15 segment
     * bookmarks), so new types go at the end.
     */
    public enum UriType {
        /**
         * Each table gets two constants, dir then item, so an even ordinal is a dir URI and the
         * next odd one is its item URI.
         */
        PLAYLISTS(ProviderContract.Playlists.CONTENT_URI, false, ProviderContract.Playlists.CONTENT_TYPE_DIR),
        PLAYLISTS_ITEM(ProviderContract.Playlists.CONTENT_URI, true, ProviderContract.Playlists.CONTENT_TYPE_ITEM),
        PLAYLIST_ENTRIES(ProviderContract.PlaylistEntries.CONTENT_URI, false, ProviderContract.PlaylistEntries.CONTENT_TYPE_DIR),
        PLAYLIST_ENTRIES_ITEM(ProviderContract.PlaylistEntries.CONTENT_URI, true, ProviderContract.PlaylistEntries.CONTENT_TYPE_ITEM),
        SEGMENTS(ProviderContract.Segments.CONTENT_URI, false, ProviderContract.Segments.CONTENT_TYPE_DIR),
        SEGMENTS_ITEM(ProviderContract.Segments.CONTENT_URI, true, ProviderContract.Segments.CONTENT_TYPE_ITEM),
        HISTORY_SEGMENTS(ProviderContract.HistorySegments.CONTENT_URI, false, ProviderContract.HistorySegments.CONTENT_TYPE_DIR),
        HISTORY_SEGMENTS_ITEM(ProviderContract.HistorySegments.CONTENT_URI, true, ProviderContract.HistorySegments.CONTENT_TYPE_ITEM),
        HISTORY_EPISODES(ProviderContract.HistoryEpisodes.CONTENT_URI, false, ProviderContract.HistoryEpisodes.CONTENT_TYPE_DIR),
        HISTORY_EPISODES_ITEM(ProviderContract.HistoryEpisodes.CONTENT_URI, true, ProviderContract.HistoryEpisodes.CONTENT_TYPE_ITEM),
        FAVORITE_EPISODES(ProviderContract.EpisodeBookmarks.CONTENT_URI, false, ProviderContract.EpisodeBookmarks.CONTENT_TYPE_DIR),
        FAVORITE_EPISODES_ITEM(ProviderContract.EpisodeBookmarks.CONTENT_URI, true, ProviderContract.EpisodeBookmarks.CONTENT_TYPE_ITEM),
        FAVORITE_SHOWS(ProviderContract.ShowBookmarks.CONTENT_URI, false, ProviderContract.ShowBookmarks.CONTENT_TYPE_DIR),
        FAVORITE_SHOWS_ITEM(ProviderContract.ShowBookmarks.CONTENT_URI, true, ProviderContract.ShowBookmarks.CONTENT_TYPE_ITEM),
        FAVORITE_SEGMENTS(ProviderContract.SegmentBookmarks.CONTENT_URI, false, ProviderContract.SegmentBookmarks.CONTENT_TYPE_DIR),
        FAVORITE_SEGMENTS_ITEM(ProviderContract.SegmentBookmarks.CONTENT_URI, true, ProviderContract.SegmentBookmarks.CONTENT_TYPE_ITEM),
        ARCHIVED_EPISODES(ProviderContract.ArchivedEpisodes.CONTENT_URI, false, ProviderContract.ArchivedEpisodes.CONTENT_TYPE_DIR),
        ARCHIVED_EPISODES_ITEM(ProviderContract.ArchivedEpisodes.CONTENT_URI, true, ProviderContract.ArchivedEpisodes.CONTENT_TYPE_ITEM);

        /** The table's dir URI; its last segment is the table name. */
        final Uri contentUri;
        /**
         * Base table for inserts, updates and deletes, and for queries of types that have no join.
         */
        final String table;
        /**
         * True for the "/#" form, which addresses one row by id; such URIs reject inserts and add
         * an id condition to every selection.
         */
        final boolean item;
        /**
         * MIME type handed back by getType.
         */
        final String contentType;

        UriType(final Uri contentUri, final boolean item, final String contentType) {
            this.contentUri = contentUri;
            // Deriving the table from the URI ties the path to the schema: the dir URI's last
            // segment must be the real table name, the same name the join strings below spell out
            // literally.
            this.table = contentUri.getLastPathSegment();
            this.item = item;
            this.contentType = contentType;
        }

        /** A code that is no ordinal, such as NO_MATCH, throws IllegalArgumentException. */
        public static UriType fromCode(final int code) {
            // Checking bounds before indexing makes -1, or a code past the last constant, an
            // IllegalArgumentException rather than an ArrayIndexOutOfBoundsException.
            final UriType[] types = values();
            if (code < 0 || code >= types.length) {
                throw new IllegalArgumentException("Unknown URI code " + code);
            }
            return types[code];
        }
    }

    static {
        // All types share the contract's authority, so only the path tells them apart.
        final String authority = ProviderContract.CONTENT_URI.getAuthority();
        for (final UriType type : UriType.values()) {
            // Registers each path with the ordinal as its code: a table t gives "t" for the dir
            // type and "t/#" for the item type. "#" matches only digits, so an item URI's last
            // segment is always a numeric row id.
            URI_MATCHER.addURI(authority, type.item ? type.table + "/#" : type.table, type.ordinal());
        }
    }

    /**
     * Entries are read with their playlist; segments with their entry and playlist; history segments
     * with their episode; show bookmarks with the playlist they enqueue to. Segments and history
     * segments also carry the oldest bookmark of the same title, artist and album, or NULLs. Callers
     * qualify their columns and alias those whose names clash.
     */
    private static final String PLAYLIST_ENTRIES_TABLES = String.format(
        "%s LEFT JOIN %s ON %s = %s",
        "playlist_entries", "playlists",
        PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), PlaylistColumns._ID.qualifiedName());

    /**
     * Chains segment to entry to playlist with LEFT JOINs, so a segment without a matching entry
     * or playlist still appears with NULL columns for them, then appends the bookmark join from
     * bookmarkJoin.
     */
    private static final String SEGMENTS_TABLES = String.format(
        "%s LEFT JOIN %s ON %s = %s LEFT JOIN %s ON %s = %s %s",
        "segments", "playlist_entries",
        SegmentColumns.PLAYLIST_ENTRY_ID.qualifiedName(), PlaylistEntryColumns._ID.qualifiedName(),
        "playlists", PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), PlaylistColumns._ID.qualifiedName(),
        bookmarkJoin(SegmentColumns.TITLE, SegmentColumns.ARTIST, SegmentColumns.ALBUM));

    /**
     * Same pattern for history: each history segment with its episode, then the bookmark join
     * against the history segment's own title, artist and album.
     */
    private static final String HISTORY_SEGMENTS_TABLES = String.format(
        "%s LEFT JOIN %s ON %s = %s %s",
        "history_segments", "history_episodes",
        HistorySegmentColumns.HISTORY_EPISODE_ID.qualifiedName(), HistoryEpisodeColumns._ID.qualifiedName(),
        bookmarkJoin(HistorySegmentColumns.TITLE, HistorySegmentColumns.ARTIST, HistorySegmentColumns.ALBUM));

    /**
     * A LEFT JOIN, so a show bookmark with no enqueue playlist still appears, with its playlist
     * columns NULL.
     */
    private static final String SHOW_BOOKMARKS_TABLES = String.format(
        "%s LEFT JOIN %s ON %s = %s",
        "show_bookmarks", "playlists",
        ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID.qualifiedName(), PlaylistColumns._ID.qualifiedName());

    /**
     * Next free sort order in one playlist, bound by playlist id. An empty playlist gives MAX =
     * NULL, so COALESCE yields 0; orders 0, 1 and 4 give 5. Gaps are never filled.
     */
    private static final String NEXT_SORT_ORDER_SQL = String.format(
        "SELECT COALESCE(MAX(%s) + 1, 0) FROM %s WHERE %s = ?",
        PlaylistEntryColumns.SORT_ORDER.columnName(), "playlist_entries",
        PlaylistEntryColumns.PLAYLIST_ID.columnName());

    /**
     * Created in onCreate; every read and write goes through it.
     */
    private AppDatabaseHelper databaseHelper;

    /** Set while applyBatch runs: the changed URIs, notified once the batch is committed. */
    private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<>();

    // One row at most, so that a track bookmarked twice does not repeat the segment.
    private static String bookmarkJoin(final ProviderContract.ColumnSpec title,
                                       final ProviderContract.ColumnSpec artist,
                                       final ProviderContract.ColumnSpec album) {
        // IS rather than = makes NULLs compare equal, so a segment with no album still matches a
        // bookmark with no album. The subquery aliases the bookmark table as b to keep its columns
        // apart from the outer joined segment_bookmarks, and %1$s reuses the table name in both
        // places.
        return String.format(
            "LEFT JOIN %1$s ON %2$s = (SELECT MIN(b.%3$s) FROM %1$s AS b WHERE b.%4$s IS %7$s AND b.%5$s IS %8$s AND b.%6$s IS %9$s)",
            "segment_bookmarks", SegmentBookmarkColumns._ID.qualifiedName(), SegmentBookmarkColumns._ID.columnName(),
            SegmentBookmarkColumns.SEGMENT_TITLE.columnName(), SegmentBookmarkColumns.SEGMENT_ARTIST.columnName(),
            SegmentBookmarkColumns.SEGMENT_ALBUM.columnName(),
            title.qualifiedName(), artist.qualifiedName(), album.qualifiedName());
    }

    /**
     * Read-side table expression for a type. Dir and item types share one expression, and types
     * without a join read their base table alone.
     */
    private static String queryTables(final UriType type) {
        switch (type) {
            case PLAYLIST_ENTRIES:
            case PLAYLIST_ENTRIES_ITEM:
                return PLAYLIST_ENTRIES_TABLES;
            case SEGMENTS:
            case SEGMENTS_ITEM:
                return SEGMENTS_TABLES;
            case HISTORY_SEGMENTS:
            case HISTORY_SEGMENTS_ITEM:
                return HISTORY_SEGMENTS_TABLES;
            case FAVORITE_SHOWS:
            case FAVORITE_SHOWS_ITEM:
                return SHOW_BOOKMARKS_TABLES;
            default:
                return type.table;
        }
    }

    // An item URI selects its row first: "(<table>._id = ?) AND (<selection>)", the row id bound
    // before the caller's arguments.
    private static String where(final UriType type, final String selection) {
        // The id column is qualified with the table name so it stays unambiguous in the joined
        // queries, where several tables have _id. A null selection leaves just the id condition.
        return type.item
            ? DatabaseUtils.concatenateWhere(String.format("%s.%s = ?", type.table, BaseColumns._ID), selection)
            : selection;
    }

    private static String[] whereArgs(final UriType type, final Uri uri, final String[] selectionArgs) {
        if (!type.item) {
            return selectionArgs;
        }
        // The id is taken from the URI as text and must come first, because its placeholder comes
        // first in the where clause.
        final String[] idArgs = {uri.getLastPathSegment()};
        // For example, an item URI ending in 7 with arguments {"x"} gives {"7", "x"}.
        return selectionArgs == null ? idArgs : DatabaseUtils.appendSelectionArgs(idArgs, selectionArgs);
    }

    private void notifyChange(final Uri uri) {
        // While applyBatch runs on this thread the URI is only recorded, and duplicates collapse
        // in the set; any other call notifies right away.
        final Set<Uri> changes = batchChanges.get();
        if (changes != null) {
            changes.add(uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new AppDatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull final Uri uri) {
        // An unmatched URI throws here, through fromCode, rather than returning null.
        return UriType.fromCode(URI_MATCHER.match(uri)).contentType;
    }

    @Override
    public Cursor query(@NonNull final Uri uri, @Nullable final String[] projection, @Nullable final String selection,
                        @Nullable final String[] selectionArgs, @Nullable final String sortOrder) {
        // Delegates with no cancellation signal, so both overloads share one path.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /**
     * The sort order reaches SQL as given, so callers may end it with a LIMIT clause. The cursor
     * is told of changes anywhere under the table's dir URI.
     */
    @Override
    public Cursor query(@NonNull final Uri uri, @Nullable final String[] projection, @Nullable final String selection,
                        @Nullable final String[] selectionArgs, @Nullable final String sortOrder,
                        @Nullable final CancellationSignal cancellationSignal) {
        final UriType type = UriType.fromCode(URI_MATCHER.match(uri));
        // Not distinct, with no grouping, having or limit; for item URIs the selection and its
        // arguments gain the row id.
        final Cursor cursor = databaseHelper.getReadableDatabase().query(false, queryTables(type), projection,
            where(type, selection), whereArgs(type, uri, selectionArgs), null, null, sortOrder, null,
            cancellationSignal);
        cursor.setNotificationUri(getContext().getContentResolver(), type.contentUri);
        return cursor;
    }

    /**
     * Only dir URIs take inserts. A constraint failure (e.g. a second bookmark of one episode)
     * throws SQLiteConstraintException. An entry without a sort order goes to the end of its
     * playlist.
     */
    @Override
    public Uri insert(@NonNull final Uri uri, @Nullable final ContentValues values) {
        final UriType type = UriType.fromCode(URI_MATCHER.match(uri));
        // An item URI throws before the database is even opened.
        if (type.item) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }

        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // row stays the caller's values unless a sort order has to be added; then a copy is made,
        // so the caller's ContentValues are left unchanged.
        ContentValues row = values;
        if (type == UriType.PLAYLIST_ENTRIES && !values.containsKey(PlaylistEntryColumns.SORT_ORDER.columnName())) {
            row = new ContentValues(values);
            // The next order is read from the same database before the insert; a playlist whose
            // largest order is 3 gives the new entry 4.
            row.put(PlaylistEntryColumns.SORT_ORDER.columnName(), DatabaseUtils.longForQuery(db, NEXT_SORT_ORDER_SQL,
                new String[] {values.getAsString(PlaylistEntryColumns.PLAYLIST_ID.columnName())}));
        }

        // insertOrThrow returns the new row id, so id 42 gives the dir URI with /42 appended; it
        // is this item URI, not the dir URI, that gets notified.
        final Uri rowUri = ContentUris.withAppendedId(type.contentUri, db.insertOrThrow(type.table, null, row));
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(@NonNull final Uri uri, @Nullable final ContentValues values, @Nullable final String selection,
                      @Nullable final String[] selectionArgs) {
        final UriType type = UriType.fromCode(URI_MATCHER.match(uri));
        // Only the base table is written, never the joined expression, so the selection may name
        // only that table's columns.
        final int count = databaseHelper.getWritableDatabase().update(type.table, values, where(type, selection),
            whereArgs(type, uri, selectionArgs));
        // Notifies the URI as given: an item update notifies that item's URI, and a dir update
        // notifies the dir URI.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Foreign keys cascade: a playlist takes its entries and their segments with it. */
    @Override
    public int delete(@NonNull final Uri uri, @Nullable final String selection, @Nullable final String[] selectionArgs) {
        final UriType type = UriType.fromCode(URI_MATCHER.match(uri));
        final int count = databaseHelper.getWritableDatabase().delete(type.table, where(type, selection),
            whereArgs(type, uri, selectionArgs));
        // Nothing is sent when no row matched, so a delete that removes nothing wakes no
        // observers.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * All operations run in one transaction: one failing rolls back the others. Observers hear of
     * the changed URIs once, after the commit.
     */
    @NonNull
    @Override
    public ContentProviderResult[] applyBatch(@NonNull final ArrayList<ContentProviderOperation> operations)
        throws OperationApplicationException {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final Set<Uri> changes = new LinkedHashSet<>();
        final ContentProviderResult[] results;
        // Set before the operations run, so every insert, update and delete they reach records its
        // URI instead of notifying.
        batchChanges.set(changes);
        // super.applyBatch calls this provider's insert, update and delete. Their writes join this
        // transaction, so an exception in any of them leaves none committed.
        db.beginTransaction();
        try {
            results = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            // Runs on success and failure alike. It ends the transaction, rolling back unless it
            // was marked successful, and clears the thread's set so later calls on this thread
            // notify directly again.
            db.endTransaction();
            batchChanges.remove();
        }

        // Reached only when the batch committed; a failure propagates out of the try and sends no
        // notifications. URIs go out in order of first change, as kept by the LinkedHashSet.
        for (final Uri uri : changes) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return results;
    }

    /**
     * MOVE_PLAYLIST_ENTRIES_PLAYLIST moves PLAYLIST_ENTRY_IDS to PLAYLIST_ID (RESULT: the ids
     * moved); SWAP_PLAYLIST_ENTRY_POSITIONS swaps the places of two entries (RESULT: rows changed);
     * MOVE_PLAYLIST_ENTRY_POSITION moves PLAYLIST_ENTRY_ID to INDEX in its playlist (RESULT: rows
     * changed). The callers notify observers themselves. Other methods give null.
     */
    @Nullable
    @Override
    public Bundle call(@NonNull final String method, @Nullable final String arg, @Nullable final Bundle extras) {
        // Capacity 1: each handled method stores only RESULT.
        final Bundle result = new Bundle(1);
        switch (method) {
            case "MOVE_PLAYLIST_ENTRIES_PLAYLIST":
                result.putLongArray("RESULT",
                    moveEntriesToPlaylist(extras.getLongArray("PLAYLIST_ENTRY_IDS"), extras.getLong("PLAYLIST_ID")));
                return result;
            case "SWAP_PLAYLIST_ENTRY_POSITIONS":
                result.putInt("RESULT", swapEntryPositions(extras.getLongArray("PLAYLIST_ENTRY_IDS")));
                return result;
            case "MOVE_PLAYLIST_ENTRY_POSITION":
                result.putInt("RESULT", moveEntryPosition(extras.getLong("PLAYLIST_ENTRY_ID"), extras.getInt("INDEX")));
                return result;
            default:
                return super.call(method, arg, extras);
        }
    }

    // Moved entries go to the end of the playlist in the given order; entries already there stay.
    private long[] moveEntriesToPlaylist(final long[] entryIds, final long playlistId) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final String[] playlistArgs = {String.valueOf(playlistId)};
        // The second condition skips entries already in the target playlist, so they keep their
        // place and are not counted.
        final String selection = String.format("%s = ? AND %s != ?",
            PlaylistEntryColumns._ID.columnName(), PlaylistEntryColumns.PLAYLIST_ID.columnName());
        final long[] movedIds = new long[entryIds.length];
        int movedCount = 0;
        // One transaction holds the order read and all the moves, so they commit or roll back
        // together.
        db.beginTransaction();
        try {
            // Example: the target's orders run up to 3 and the ids are {7, 8, 9} with 8 already
            // there. Entry 7 gets 4, entry 9 gets 5, and [7, 9] is returned.
            long sortOrder = DatabaseUtils.longForQuery(db, NEXT_SORT_ORDER_SQL, playlistArgs);
            for (final long entryId : entryIds) {
                final ContentValues values = new ContentValues(2);
                values.put(PlaylistEntryColumns.PLAYLIST_ID.columnName(), playlistId);
                values.put(PlaylistEntryColumns.SORT_ORDER.columnName(), sortOrder);
                if (db.update("playlist_entries", values, selection,
                        new String[] {String.valueOf(entryId), playlistArgs[0]}) > 0) {
                    movedIds[movedCount++] = entryId;
                    // The order advances only after a row moved, so skipped or missing ids leave
                    // no gaps.
                    sortOrder++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Trims the array to the ids actually moved.
        return Arrays.copyOf(movedIds, movedCount);
    }

    // 0 when either entry is missing.
    private int swapEntryPositions(final long[] entryIds) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            // Both orders are read inside the transaction before either is written, so the second
            // write still uses the first entry's original order.
            final Long first = querySortOrder(db, entryIds[0]);
            final Long second = querySortOrder(db, entryIds[1]);
            if (first != null && second != null) {
                // Usually 2, one row for each entry.
                count = updateSortOrder(db, entryIds[0], second) + updateSortOrder(db, entryIds[1], first);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Orders the entry's playlist by sort order (then id), moves the entry to the index and
     * numbers the entries 0, 1, 2 ... 0 when the entry is missing or nothing changes.
     */
    private int moveEntryPosition(final long entryId, final int index) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final String idColumn = PlaylistEntryColumns._ID.columnName();
        final String sortOrderColumn = PlaylistEntryColumns.SORT_ORDER.columnName();
        int count = 0;
        db.beginTransaction();
        try {
            final ArrayList<Long> ids = new ArrayList<>();
            final HashMap<Long, Long> sortOrders = new HashMap<>();
            // The subquery finds the entry's playlist. A missing entry makes it NULL, which
            // matches no row and leaves ids empty. Ties in sort order are broken by id, so the
            // starting list is stable.
            try (Cursor cursor = db.query("playlist_entries", new String[] {idColumn, sortOrderColumn},
                    String.format("%1$s = (SELECT %1$s FROM %2$s WHERE %3$s = ?)",
                        PlaylistEntryColumns.PLAYLIST_ID.columnName(), "playlist_entries", idColumn),
                    new String[] {String.valueOf(entryId)}, null, null,
                    String.format("%s ASC, %s ASC", sortOrderColumn, idColumn))) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(0));
                    sortOrders.put(cursor.getLong(0), cursor.getLong(1));
                }
            }

            // remove(Object) with a boxed Long removes by value, not by index; false means the
            // entry was not in the list.
            if (ids.remove(Long.valueOf(entryId))) {
                // Valid indexes run from 0 to the playlist's entry count minus one. Any other
                // index throws IndexOutOfBoundsException, which skips setTransactionSuccessful, so
                // nothing is written.
                ids.add(index, entryId);
                // Example: orders a=0, b=1, c=5 with c moved to 0 give [c, a, b]. All three differ
                // from their new positions 0, 1 and 2, so 3 rows are written; rows already at
                // their position are skipped.
                for (int position = 0; position < ids.size(); position++) {
                    // The stored Long is unboxed and compared with the position as a number.
                    if (sortOrders.get(ids.get(position)) != position) {
                        count += updateSortOrder(db, ids.get(position), position);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Nullable
    private static Long querySortOrder(final SQLiteDatabase db, final long entryId) {
        try (Cursor cursor = db.query("playlist_entries", new String[] {PlaylistEntryColumns.SORT_ORDER.columnName()},
                String.format("%s = ?", PlaylistEntryColumns._ID.columnName()), new String[] {String.valueOf(entryId)},
                null, null, null)) {
            // null when no row has that id, which swapEntryPositions treats as a missing entry.
            return cursor.moveToFirst() ? cursor.getLong(0) : null;
        }
    }

    private static int updateSortOrder(final SQLiteDatabase db, final long entryId, final long sortOrder) {
        final ContentValues values = new ContentValues(1);
        values.put(PlaylistEntryColumns.SORT_ORDER.columnName(), sortOrder);
        // Returns 1 when the row exists and 0 otherwise.
        return db.update("playlist_entries", values, String.format("%s = ?", PlaylistEntryColumns._ID.columnName()),
            new String[] {String.valueOf(entryId)});
    }
}
