/*
 * Exercises the app's content provider only through the application's ContentResolver under
 * Robolectric, so each call goes through URI matching, SQL and change notification as a client
 * would see it. The small helpers build ContentValues from column/value pairs, insert a row and
 * return its new id, and read one column of the first matching row. The playlist and entry helpers
 * create the parent rows most tests need. The tests cover plain create, read, update and delete on
 * every table, joined queries, automatic sort order, batch atomicity, the timing of observer
 * notifications, the call methods that move and swap playlist entries, and URI matching.
 */
package com.dalrato.wfmu.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.Bundle;

import data.provider.ArchivedEpisodeColumns;
import data.provider.EpisodeBookmarkColumns;
import data.provider.HistoryEpisodeColumns;
import data.provider.HistorySegmentColumns;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;
import data.provider.ShowBookmarkColumns;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application: the app's start tasks (history pruning ...) would change the tables under the test.
@Config(application = android.app.Application.class)
public class WFMUContentProviderTest {

    /**
     * Set again before every test, and every check goes through it rather than through a provider
     * instance, so what is tested is the provider's public contract.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // The provider is found through its <provider> element in the manifest.
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Column, value, column, value ...; each column's toString is its name. */
    private static ContentValues row(final Object... pairs) {
        // Every value is stored as a String via String.valueOf, so the number 1 arrives as "1" and
        // a null value becomes "null". That is also why the read-back checks can compare against
        // strings.
        final ContentValues values = new ContentValues();
        // Steps two at a time, with pairs[i] as the column and pairs[i + 1] as its value. For
        // example, (TITLE, "Mine", DATE_CREATED, 1) gives two entries: the title "Mine" and the
        // date "1". An odd number of arguments fails on the last, unpaired column.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i].toString(), String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    /**
     * Inserts through the directory URI and parses the id from the item URI the provider returns.
     * If the provider returned null, parseId would throw, so a refused insert fails the test at
     * this point.
     */
    private long insert(final Uri dirUri, final Object... pairs) {
        return ContentUris.parseId(resolver.insert(dirUri, row(pairs)));
    }

    /**
     * Projects a single column and returns it from the first row, or null when the cursor is
     * empty. The delete checks rely on that null to show that a row is gone. The cursor is closed
     * by the try-with-resources block.
     */
    private String queryString(final Uri uri, final String column) {
        try (Cursor cursor = resolver.query(uri, new String[] {column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Creates a playlist with only a title and a creation date, which these tests treat as enough
     * for a valid playlist row.
     */
    private long playlist(final String title) {
        return insert(ProviderContract.Playlists.CONTENT_URI, PlaylistColumns.TITLE, title, PlaylistColumns.DATE_CREATED, 1);
    }

    /**
     * Adds an entry with no SORT_ORDER, so the provider picks its position. A source URL is given
     * because the batch test shows that an entry without one is refused.
     */
    private long entry(final long playlistId) {
        return insert(ProviderContract.PlaylistEntries.CONTENT_URI, PlaylistEntryColumns.PLAYLIST_ID, playlistId,
            PlaylistEntryColumns.SOURCE_URL, "http://localhost/a.mp3", PlaylistEntryColumns.DATE_PUBLISHED, 2);
    }

    /**
     * Reads one entry's SORT_ORDER through its item URI, using the table-qualified name because
     * entry queries also bring in playlist columns. The value is parsed as a long, so a missing
     * entry makes parseLong fail on null.
     */
    private long sortOrder(final long entryId) {
        return Long.parseLong(queryString(ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId),
            PlaylistEntryColumns.SORT_ORDER.qualifiedName()));
    }

    @Test
    public void insertQueryUpdateDeleteOnEveryTable() {
        // Creates one row per table, each parent before the rows that point to it: the entry
        // references the playlist, the segment references the entry, and the history segment
        // references the history episode.
        final long playlist = playlist("Mine");
        final long entry = entry(playlist);
        final long segment = insert(ProviderContract.Segments.CONTENT_URI,
            SegmentColumns.PLAYLIST_ENTRY_ID, entry, SegmentColumns.SORT_ORDER, 0, SegmentColumns.TITLE, "Song");
        final long episode = insert(ProviderContract.HistoryEpisodes.CONTENT_URI,
            HistoryEpisodeColumns.TITLE, "Show", HistoryEpisodeColumns.DATE_PUBLISHED, 2);
        final long history = insert(ProviderContract.HistorySegments.CONTENT_URI,
            HistorySegmentColumns.HISTORY_EPISODE_ID, episode, HistorySegmentColumns.DATE_PLAYED, 3, HistorySegmentColumns.TITLE, "Song");
        // The bookmark and archived-episode rows carry archive id 1 and episode id 7 as plain
        // numbers. No rows with those ids are created beforehand.
        final long episodeBookmark = insert(ProviderContract.EpisodeBookmarks.CONTENT_URI,
            EpisodeBookmarkColumns.ARCHIVE_ID, 1, EpisodeBookmarkColumns.EPISODE_ID, 7, EpisodeBookmarkColumns.LINK_URI, "http://localhost/",
            EpisodeBookmarkColumns.DATE_PUBLISHED, 2, EpisodeBookmarkColumns.DATE_ADDED, 3, EpisodeBookmarkColumns.PROGRAM_TITLE, "Show");
        final long segmentBookmark = insert(ProviderContract.SegmentBookmarks.CONTENT_URI,
            SegmentBookmarkColumns.DATE_ADDED, 3, SegmentBookmarkColumns.DATE_PUBLISHED, 2, SegmentBookmarkColumns.SEGMENT_TITLE, "Song");
        final long show = insert(ProviderContract.ShowBookmarks.CONTENT_URI, ShowBookmarkColumns.SHOW_ID, "XY", ShowBookmarkColumns.TITLE, "Show");
        final long archived = insert(ProviderContract.ArchivedEpisodes.CONTENT_URI,
            ArchivedEpisodeColumns.ARCHIVE_ID, 1, ArchivedEpisodeColumns.EPISODE_ID, 7, ArchivedEpisodeColumns.SHOW_ID, "XY");

        // Children before parents, since the foreign keys cascade.
        final Object[][] rows = {
            {ProviderContract.ArchivedEpisodes.CONTENT_URI, archived, ArchivedEpisodeColumns.MEDIA_COMPLETED, "1"},
            {ProviderContract.ShowBookmarks.CONTENT_URI, show, ShowBookmarkColumns.TITLE, "Other show"},
            {ProviderContract.SegmentBookmarks.CONTENT_URI, segmentBookmark, SegmentBookmarkColumns.SEGMENT_TITLE, "Other song"},
            {ProviderContract.EpisodeBookmarks.CONTENT_URI, episodeBookmark, EpisodeBookmarkColumns.PROGRAM_TITLE, "Other show"},
            {ProviderContract.HistorySegments.CONTENT_URI, history, HistorySegmentColumns.TITLE, "Other song"},
            {ProviderContract.HistoryEpisodes.CONTENT_URI, episode, HistoryEpisodeColumns.TITLE, "Other show"},
            {ProviderContract.Segments.CONTENT_URI, segment, SegmentColumns.TITLE, "Other song"},
            {ProviderContract.PlaylistEntries.CONTENT_URI, entry, PlaylistEntryColumns.TITLE, "Other entry"},
            {ProviderContract.Playlists.CONTENT_URI, playlist, PlaylistColumns.TITLE, "Theirs"},
        };
        // For each row, the loop updates one column through the item URI and expects exactly one
        // changed row, then reads the value back. It then deletes the row, expecting one deleted
        // row, and expects the read to return null. Running children first matters: deleting a
        // parent earlier would cascade to the child, and the child's own delete would then return
        // 0.
        for (final Object[] r : rows) {
            final Uri itemUri = ContentUris.withAppendedId((Uri) r[0], (Long) r[1]);
            // The column constants are ColumnSpec objects, which give the bare name for
            // ContentValues keys and the table-qualified name for projections.
            final ProviderContract.ColumnSpec column = (ProviderContract.ColumnSpec) r[2];
            // The item URI is used as the assertion message, so a failure names the table and the
            // id.
            assertEquals(itemUri.toString(), 1, resolver.update(itemUri, row(column, r[3]), null, null));
            assertEquals(itemUri.toString(), r[3], queryString(itemUri, column.qualifiedName()));
            assertEquals(itemUri.toString(), 1, resolver.delete(itemUri, null, null));
            assertNull(itemUri.toString(), queryString(itemUri, column.qualifiedName()));
        }
    }

    @Test
    public void queriesJoinPlaylistsEpisodesAndTheFirstMatchingBookmark() {
        // Sets up one row in each joined table: a segment in an entry of playlist "Mine", a
        // history segment in episode "Show", two bookmarks with the same title and artist, and a
        // show bookmark whose enqueue playlist is "Mine".
        final long playlist = playlist("Mine");
        insert(ProviderContract.Segments.CONTENT_URI,
            SegmentColumns.PLAYLIST_ENTRY_ID, entry(playlist), SegmentColumns.SORT_ORDER, 0,
            SegmentColumns.TITLE, "Song", SegmentColumns.ARTIST, "Band");
        final long episode = insert(ProviderContract.HistoryEpisodes.CONTENT_URI,
            HistoryEpisodeColumns.TITLE, "Show", HistoryEpisodeColumns.DATE_PUBLISHED, 2);
        insert(ProviderContract.HistorySegments.CONTENT_URI, HistorySegmentColumns.HISTORY_EPISODE_ID, episode,
            HistorySegmentColumns.DATE_PLAYED, 3, HistorySegmentColumns.TITLE, "Song", HistorySegmentColumns.ARTIST, "Band");
        // This bookmark's id is kept because the joins are expected to pick it. It was inserted
        // first, so it has the lower id and the earlier DATE_ADDED (3 against 4).
        final long bookmark = insert(ProviderContract.SegmentBookmarks.CONTENT_URI, SegmentBookmarkColumns.DATE_ADDED, 3,
            SegmentBookmarkColumns.DATE_PUBLISHED, 2, SegmentBookmarkColumns.SEGMENT_TITLE, "Song", SegmentBookmarkColumns.SEGMENT_ARTIST, "Band");
        // A second bookmark of the same track must not repeat the row.
        insert(ProviderContract.SegmentBookmarks.CONTENT_URI, SegmentBookmarkColumns.DATE_ADDED, 4,
            SegmentBookmarkColumns.DATE_PUBLISHED, 2, SegmentBookmarkColumns.SEGMENT_TITLE, "Song", SegmentBookmarkColumns.SEGMENT_ARTIST, "Band");
        insert(ProviderContract.ShowBookmarks.CONTENT_URI, ShowBookmarkColumns.SHOW_ID, "XY", ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID, playlist);

        // Joined columns are requested as "qualified AS alias" via ProviderContract.toAlias. This
        // keeps same-named columns from different tables, such as _ID or TITLE, apart in the
        // cursor.
        final String bookmarkId = String.format("%s AS %s",
            SegmentBookmarkColumns._ID.qualifiedName(), ProviderContract.toAlias(SegmentBookmarkColumns._ID));
        final String playlistTitle = String.format("%s AS %s",
            PlaylistColumns.TITLE.qualifiedName(), ProviderContract.toAlias(PlaylistColumns.TITLE));
        // Each row holds the URI to query, the two projected columns, and the values expected in
        // the first and second cursor column.
        final Object[][] queries = {
            {ProviderContract.Segments.CONTENT_URI, playlistTitle, bookmarkId, "Mine", bookmark},
            {ProviderContract.HistorySegments.CONTENT_URI, HistoryEpisodeColumns.TITLE.qualifiedName(), bookmarkId, "Show", bookmark},
            {ProviderContract.ShowBookmarks.CONTENT_URI, playlistTitle, ShowBookmarkColumns.SHOW_ID.qualifiedName(), "Mine", "XY"},
            {ProviderContract.PlaylistEntries.CONTENT_URI, playlistTitle, PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), "Mine", playlist},
        };
        for (final Object[] q : queries) {
            try (Cursor cursor = resolver.query((Uri) q[0], new String[] {(String) q[1], (String) q[2]}, null, null, null)) {
                // Exactly one row is required, so a join that fans out over the duplicate bookmark
                // fails here.
                assertEquals(q[0].toString(), 1, cursor.getCount());
                cursor.moveToFirst();
                assertEquals(q[0].toString(), q[3], cursor.getString(0));
                // String.valueOf lets the long ids compare with getString. For the show bookmark,
                // the expected value is already the string "XY".
                assertEquals(q[0].toString(), String.valueOf(q[4]), cursor.getString(1));
            }
        }
    }

    @Test
    public void entriesWithoutSortOrderGoToTheEndOfTheirPlaylist() {
        // All entries are inserted without SORT_ORDER, and the provider is expected to number them
        // per playlist from 0. So the first entry of the second playlist starts again at 0, not at
        // 2.
        final long mine = playlist("Mine");
        final long theirs = playlist("Theirs");
        final long first = entry(mine);
        final long second = entry(mine);
        final long other = entry(theirs);
        assertEquals(0, sortOrder(first));
        assertEquals(1, sortOrder(second));
        assertEquals(0, sortOrder(other));
    }

    @Test
    public void batchRunsAsOneTransaction() throws Exception {
        // The entry insert takes its PLAYLIST_ID from operation 0's result by back reference, so
        // the playlist insert must stay at index 0 of the list.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>(Arrays.asList(
            ContentProviderOperation.newInsert(ProviderContract.Playlists.CONTENT_URI)
                .withValues(row(PlaylistColumns.TITLE, "Mine", PlaylistColumns.DATE_CREATED, 1)).build(),
            ContentProviderOperation.newInsert(ProviderContract.PlaylistEntries.CONTENT_URI)
                .withValues(row(PlaylistEntryColumns.SOURCE_URL, "http://localhost/a.mp3", PlaylistEntryColumns.DATE_PUBLISHED, 2))
                .withValueBackReference(PlaylistEntryColumns.PLAYLIST_ID.columnName(), 0).build()));
        // applyBatch needs the authority, which is taken from the contract's base URI. The results
        // come back in operation order.
        final ContentProviderResult[] results = resolver.applyBatch(ProviderContract.CONTENT_URI.getAuthority(), batch);
        // The entry's PLAYLIST_ID, read back as a string, must equal the id parsed from the
        // playlist insert's URI.
        assertEquals(String.valueOf(ContentUris.parseId(results[0].uri)),
            queryString(results[1].uri, PlaylistEntryColumns.PLAYLIST_ID.qualifiedName()));

        // An entry without its source URL breaks the batch, and the playlist before it is undone.
        batch.set(1, ContentProviderOperation.newInsert(ProviderContract.PlaylistEntries.CONTENT_URI)
            .withValues(row(PlaylistEntryColumns.DATE_PUBLISHED, 2))
            .withValueBackReference(PlaylistEntryColumns.PLAYLIST_ID.columnName(), 0).build());
        // The second run reuses the same playlist insert at index 0. A rollback can therefore only
        // be seen by counting the playlists afterwards.
        assertThrows(SQLiteConstraintException.class,
            () -> resolver.applyBatch(ProviderContract.CONTENT_URI.getAuthority(), batch));
        try (Cursor cursor = resolver.query(ProviderContract.Playlists.CONTENT_URI, null, null, null, null)) {
            // The default playlist 0 and the one from the first batch.
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void changesReachObserversAfterTheyAreCommitted() throws Exception {
        final long playlist = playlist("Mine");
        // Both lists are filled from onChange. With a null Handler, the observer's dispatchChange
        // calls onChange directly, so the assertions can read the lists straight after each call.
        final ArrayList<Uri> changes = new ArrayList<>();
        final ArrayList<String> titlesSeen = new ArrayList<>();
        // notifyForDescendants is true, so item URIs under the entries directory also reach this
        // observer.
        resolver.registerContentObserver(ProviderContract.PlaylistEntries.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(final boolean selfChange, final Uri uri) {
                changes.add(uri);
                // Querying inside the callback records what a reader would see at notification
                // time. This is how the test tells whether the change was committed before
                // observers heard of it.
                titlesSeen.add(queryString(uri, PlaylistEntryColumns.TITLE.qualifiedName()));
            }
        });

        // Inserting one entry must produce exactly one notification, carrying the new item's URI.
        final Uri entryUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entry(playlist));
        assertEquals(Arrays.asList(entryUri), changes);
        // The notified URI must match as PLAYLIST_ENTRIES_ITEM, so observers can switch on the URI
        // type.
        assertEquals(WFMUContentProvider.UriType.PLAYLIST_ENTRIES_ITEM,
            WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(changes.get(0))));

        // Two updates of one row in a batch: one notification, sent once both are visible.
        final ArrayList<ContentProviderOperation> batch = new ArrayList<>(Arrays.asList(
            ContentProviderOperation.newUpdate(entryUri).withValues(row(PlaylistEntryColumns.TITLE, "A")).build(),
            ContentProviderOperation.newUpdate(entryUri).withValues(row(PlaylistEntryColumns.TITLE, "B")).build()));
        // Only one new notification must follow, and the title read inside it must be "B", not
        // "A". So the notification is sent after the second update. The first recorded title is
        // null because the entry was created without a title.
        resolver.applyBatch(ProviderContract.CONTENT_URI.getAuthority(), batch);
        assertEquals(Arrays.asList(entryUri, entryUri), changes);
        assertEquals(Arrays.asList(null, "B"), titlesSeen);

        // An update that changes no row tells nobody.
        resolver.update(ProviderContract.PlaylistEntries.CONTENT_URI, row(PlaylistEntryColumns.TITLE, "C"),
            PlaylistEntryColumns._ID.qualifiedName() + " = ?", new String[] {"-1"});
        // No entry has id -1, so the selection matches no row and the count must stay at two.
        assertEquals(2, changes.size());
    }

    @Test
    public void callMovesEntriesToAnotherPlaylist() {
        final long mine = playlist("Mine");
        final long theirs = playlist("Theirs");
        final long first = entry(mine);
        final long second = entry(mine);
        final long present = entry(theirs);

        // PLAYLIST_ENTRY_IDS lists the entries in the wanted order, and PLAYLIST_ID names the
        // target playlist. The entry "present" already belongs to theirs.
        final Bundle extras = new Bundle();
        extras.putLongArray("PLAYLIST_ENTRY_IDS", new long[] {second, present, first});
        extras.putLong("PLAYLIST_ID", theirs);
        // The method is called on the entries directory URI. The returned Bundle holds RESULT, the
        // ids that were actually moved.
        final Bundle result = resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "MOVE_PLAYLIST_ENTRIES_PLAYLIST", null, extras);

        // The entry already there stays; the others follow it in the order given.
        assertArrayEquals(new long[] {second, first}, result.getLongArray("RESULT"));
        // first now belongs to theirs.
        assertEquals(String.valueOf(theirs), queryString(ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, first),
            PlaylistEntryColumns.PLAYLIST_ID.qualifiedName()));
        // present keeps 0, and second and first are appended as 1 and 2. That follows the order
        // given, not their old order in mine (first was 0, second 1).
        assertEquals(0, sortOrder(present));
        assertEquals(1, sortOrder(second));
        assertEquals(2, sortOrder(first));
    }

    @Test
    public void callSwapsAndMovesPositionsWithinAPlaylist() {
        final long mine = playlist("Mine");
        // Entries a, b and c get sort orders 0, 1 and 2.
        final long a = entry(mine);
        final long b = entry(mine);
        final long c = entry(mine);

        final Bundle swap = new Bundle();
        swap.putLongArray("PLAYLIST_ENTRY_IDS", new long[] {a, c});
        // Swapping a and c exchanges their positions, giving c 0, b 1 and a 2. RESULT counts the
        // changed rows, which is 2 here.
        assertEquals(2, resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "SWAP_PLAYLIST_ENTRY_POSITIONS", null, swap).getInt("RESULT"));
        assertEquals(2, sortOrder(a));
        assertEquals(0, sortOrder(c));
        // -1 matches no entry, so nothing is swapped and RESULT is 0. The order stays c, b, a.
        swap.putLongArray("PLAYLIST_ENTRY_IDS", new long[] {a, -1});
        assertEquals(0, resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "SWAP_PLAYLIST_ENTRY_POSITIONS", null, swap).getInt("RESULT"));

        // Order c, b, a; moving a to index 0 gives a, c, b.
        final Bundle move = new Bundle();
        move.putLong("PLAYLIST_ENTRY_ID", a);
        move.putInt("INDEX", 0);
        // Moving a from index 2 to 0 shifts c and b down one place each, so all three rows change
        // and RESULT is 3.
        assertEquals(3, resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "MOVE_PLAYLIST_ENTRY_POSITION", null, move).getInt("RESULT"));
        assertEquals(0, sortOrder(a));
        assertEquals(1, sortOrder(c));
        assertEquals(2, sortOrder(b));
        // Moving a to 0 again, where it already is, changes no row.
        assertEquals(0, resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "MOVE_PLAYLIST_ENTRY_POSITION", null, move).getInt("RESULT"));
    }

    @Test
    public void uriTypesHaveTheOrdinalsCallersSwitchOn() {
        // Each pair holds a URI and the expected ordinal of its matched UriType, with each item
        // URI one ordinal after its directory URI. The show bookmark item is compared with its own
        // enum's ordinal, so only its mapping is pinned there, not a number.
        final Object[][] expected = {
            {ProviderContract.Playlists.CONTENT_URI, 0},
            {ContentUris.withAppendedId(ProviderContract.Playlists.CONTENT_URI, 4), 1},
            {ProviderContract.PlaylistEntries.CONTENT_URI, 2},
            {ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, 4), 3},
            {ProviderContract.Segments.CONTENT_URI, 4},
            {ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, 4), 5},
            {ProviderContract.SegmentBookmarks.CONTENT_URI, 14},
            {ContentUris.withAppendedId(ProviderContract.SegmentBookmarks.CONTENT_URI, 4), 15},
            {ContentUris.withAppendedId(ProviderContract.ShowBookmarks.CONTENT_URI, 4), WFMUContentProvider.UriType.FAVORITE_SHOWS_ITEM.ordinal()},
        };
        for (final Object[] e : expected) {
            // URI_MATCHER gives a code and UriType.fromCode turns it into the enum. Comparing
            // ordinals pins the enum order that callers switch on.
            assertEquals(e[0].toString(), e[1], WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match((Uri) e[0])).ordinal());
        }
        // getType on a segment item URI must return the item MIME type the contract declares.
        assertEquals(ProviderContract.Segments.CONTENT_TYPE_ITEM,
            resolver.getType(ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, 4)));
    }

    @Test
    public void unknownUrisAreRefused() {
        // A path under the provider's own authority that no pattern matches.
        final Uri unknown = ProviderContract.CONTENT_URI.buildUpon().appendPath("shows").build();
        // A URI outside the provider yields -1 from the matcher.
        assertEquals(-1, WFMUContentProvider.URI_MATCHER.match(Uri.parse("https://wfmu.org/playlists/shows/1")));
        // query and delete on an unmatched URI must throw IllegalArgumentException rather than
        // quietly return null or 0.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(unknown, null, null));
        // Rows are inserted through the dir URI only.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(
            ContentUris.withAppendedId(ProviderContract.Playlists.CONTENT_URI, 4), row(PlaylistColumns.DATE_CREATED, 1)));
        // Methods the provider does not know give no result.
        assertNull(resolver.call(ProviderContract.PlaylistEntries.CONTENT_URI, "GET_FILE_LAST_MODIFIED", null, null));
    }
}
