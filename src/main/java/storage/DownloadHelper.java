package storage;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.RemoteException;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import data.provider.EpisodeBookmarkColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.ProviderContract.PlaylistEntries;
import data.provider.ProviderContract.Playlists;
import data.provider.ProviderContract.ShowBookmarks;
import data.provider.ShowBookmarkColumns;
import app.util2.CursorUtils;

/**
 * Static helpers that run ContentProvider batches against the app's provider authority and then
 * notify observers of the uris the batch changed.
 */
public final class DownloadHelper {

    public static final class BatchResult {
        public final ContentProviderResult[] results;
        public final Uri[] uris;

        public BatchResult(ContentProviderResult[] results, Uri[] uris) {
            this.results = results;
            this.uris = uris;
        }
    }

    /**
     * Returns null, not an empty result, when no values are given. Each entry is keyed by _ID, or
     * else its SHOW_ID is looked up. An entry with neither, or whose show id matches no bookmark,
     * is skipped without error. All operations run in one batch, so a failing operation throws
     * before any change notification is sent.
     */
    public static BatchResult applyEpisodeUpdates(ContentResolver contentResolver, ContentObserver contentObserver, CancellationSignal cancellationSignal, ContentValues... episodes) throws OperationApplicationException, RemoteException {
        ShowBookmarkColumns lastEpisodeDatePublished = ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED;
        ShowBookmarkColumns subscriptionHasNewEpisodes = ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES;
        ShowBookmarkColumns showId = ShowBookmarkColumns.SHOW_ID;
        ShowBookmarkColumns id = ShowBookmarkColumns._ID;

        if (episodes.length == 0) {
            return null;
        }

        String idColumnName = id.columnName();
        String showIdColumnName = showId.columnName();
        String subscriptionNewEpisodesColumnName = subscriptionHasNewEpisodes.columnName();
        String lastEpisodeDatePublishedColumnName = lastEpisodeDatePublished.columnName();

        List<ContentProviderOperation> insertUpdateEpisodeOps = new ArrayList<>(episodes.length);
        List<ContentProviderOperation> updateOps = new ArrayList<>(episodes.length);
        for (ContentValues cv : episodes) {
            Long maybeId = cv.getAsLong(idColumnName);
            final long episodeShowId;
            final ContentValues put;
            // _ID takes precedence over SHOW_ID. The id is removed from the copied values; when
            // _ID is present, SHOW_ID stays in them.
            if (maybeId != null) {
                episodeShowId = maybeId;
                put = new ContentValues(cv);
                put.remove(idColumnName);
            } else {
                String showId1 = cv.getAsString(showIdColumnName);
                if (showId1 == null) {
                    continue;
                } else {
                    put = new ContentValues(cv);
                    put.remove(showIdColumnName);
                }

                String seekIdSelection = String.format("%s = ?", showId.qualifiedName());
                String[] seekIdSelectionArgs = {
                        showId1,
                };

                v1.u_2 idColumns = v1.u_2.l0(new ShowBookmarkColumns[]{id});
                w1.i_2<ShowBookmarkColumns, String> qualifiedNameMapper = ShowBookmarkColumns::qualifiedName;
                String[] columns = (String[]) new v1.u_2<>(null, new z1.a0_2<>(idColumns.b, qualifiedNameMapper))
                        .x0(String[]::new);
                // Only the first matching bookmark row is used. A cancelled signal makes the query
                // throw OperationCanceledException rather than skip the entry.
                try (Cursor cursor = contentResolver.query(ShowBookmarks.CONTENT_URI, columns, seekIdSelection, seekIdSelectionArgs, null, cancellationSignal)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        episodeShowId = cursor.getLong(0);
                    } else {
                        continue;
                    }
                }
            }

            // An explicit SUBSCRIPTION_HAS_NEW_EPISODES value in the entry turns off this
            // automatic marking.
            if (!put.containsKey(subscriptionNewEpisodesColumnName)) {
                // Without an explicit flag, mark subscribed bookmarks as having new episodes
                // when their last known episode was published earlier than this one.
                Long lastDatePublished = put.getAsLong(lastEpisodeDatePublishedColumnName);
                if (lastDatePublished != null) {
                    // Example: an incoming date of 2000 flags a subscribed row whose stored date
                    // is 1500. It does not flag a row already at 2000, a row with no stored date,
                    // or a row already flagged.
                    String cr = String.format("%1$s = 1 AND %2$s = 0 AND %3$s IS NOT NULL AND %3$s < ?",
                            ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.qualifiedName(),
                            ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.qualifiedName(),
                            ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.qualifiedName()
                    );
                    String[] crArgs = {
                            Long.toString(lastDatePublished),
                    };
                    ContentValues update = new ContentValues(1);
                    update.put(ShowBookmarkColumns.SUBSCRIPTION_HAS_NEW_EPISODES.columnName(), Boolean.TRUE);
                    // This goes into the list that runs first. The value update later writes the
                    // new LAST_EPISODE_DATE_PUBLISHED, and once that has run, the "< ?" test could
                    // no longer match.
                    insertUpdateEpisodeOps.add(ContentOperations.newUpdate(update, episodeShowId, cr, crArgs));
                }
            }

            // Criteria derived from the values themselves narrow the update
            v1.u_2 keys = v1.u_2.i0(put.keySet());
            z1.a0_2 lookups = new z1.a0_2<>(keys.b, new ContentValuesLookup(put));
            z1.a0_2 criteria = new z1.a0_2<>(lookups, CriterionFactory.INSTANCE);
            List criteriaList = (List) new v1.u_2<>(keys.c, new z1.u_2<>(criteria, new w1.z_2())).g(v1.g_2.b());

            z1.a0_2 selectionParts = new z1.a0_2<>(v1.u_2.i0(criteriaList).b, NullComparisonFormatter.INSTANCE);
            String selection = CursorUtils.joinNonEmpty("AND",
                    (String[]) new v1.u_2<>(null, selectionParts).x0(String[]::new));

            z1.a0_2 argumentValues = new z1.a0_2<>(new y1.b_2<>(criteriaList), CriterionArgumentExtractor.INSTANCE);
            z1.u_2 nonNullArguments = new z1.u_2<>(argumentValues, new w1.z_2());
            w1.i_2<Object, String> valueToString = String::valueOf;
            String[] selectionArgs = (String[]) new v1.u_2<>(null, new z1.a0_2<>(nonNullArguments, valueToString))
                    .x0(String[]::new);

            // Empty selection and arguments become null, so the update has no extra WHERE clause.
            if (TextUtils.isEmpty(selection)) {
                selection = null;
            }
            if (selectionArgs.length == 0) {
                selectionArgs = null;
            }
            updateOps.add(ContentOperations.newUpdate(put, episodeShowId, selection, selectionArgs));
        }

        // Execute batch
        w1.i_2<List, v1.u_2> toStream = v1.u_2::i0;
        // Flag updates come first, then value updates. Both the notification and the result split
        // below depend on this order.
        z1.w_2 allOperations = new z1.w_2<>(v1.u_2.l0(new List[]{insertUpdateEpisodeOps, updateOps}).b, toStream);
        ArrayList<ContentProviderOperation> contentProviderOperationArrayList =
                new ArrayList<>((Collection<ContentProviderOperation>) new v1.u_2<>(null, allOperations).g(v1.g_2.b()));

        ContentProviderResult[] el1 = contentResolver.applyBatch("com.dalrato.wfmu.provider", contentProviderOperationArrayList);

        // Announce changes
        z1.k0_2 changedUris = new z1.k0_2<>(v1.u_2.l0(el1).b, new y1.b_2<>(contentProviderOperationArrayList), ChangedUriSelector.INSTANCE);
        v1.u_2 uris = new v1.u_2<>(null, changedUris).z0().q();
        while (uris.b.hasNext()) {
            contentResolver.notifyChange((Uri) uris.b.next(), contentObserver);
        }

        // Results of the flag updates, and the distinct uris of the value updates
        long insertCount = insertUpdateEpisodeOps.size();
        ContentProviderResult[] results = (ContentProviderResult[]) v1.u_2.l0(el1)
                .r0(insertCount)
                .x0(ProviderResultArrayFactory.INSTANCE);
        z1.k0_2 resultUris = new z1.k0_2<>(v1.u_2.l0(el1).b, new y1.b_2<>(contentProviderOperationArrayList), ResultOperationUriSelector.INSTANCE);
        Uri[] updatedUris = (Uri[]) new v1.u_2<>(null, resultUris)
                .d0(insertCount)
                .z0()
                .q()
                .x0(UriArrayFactory.INSTANCE);
        return new BatchResult(results, updatedUris);
    }

    /**
     * Exactly one index updates that PlaylistEntries item uri. Several indexes update the table
     * uri through an IN list. No index leaves the update with no selection against the whole
     * table. The selection and selectionArgs passed in are always discarded.
     */
    public static int updateRecords(ContentResolver contentResolver, ContentValues cv, String selection, String[] selectionArgs, ContentObserver contentObserver, long... index) throws OperationApplicationException, RemoteException {
        Long id = index.length == 1 ? index[0] : null;

        Uri uri;
        if (id != null) {
            uri = ContentUris.withAppendedId(PlaylistEntries.CONTENT_URI, id);
        } else {
            uri = PlaylistEntries.CONTENT_URI;
        }

        // The given selection and arguments are not applied; several ids are selected by an IN list
        selection = null;
        selectionArgs = null;
        if (index.length > 1) {
            String idCriterion;
            if (index.length == 0) {
                idCriterion = null;
            } else {
                // The arguments below supply one value per index in index order, so the IN list
                // needs one placeholder per index. For example, indexes {4, 9} give the arguments
                // "4" and "9".
                idCriterion = String.format(
                        "%s IN (%s)",
                        PlaylistEntryColumns._ID.qualifiedName(),
                        TextUtils.join(", ", new v1.u_2<>(null, new z1.x_2<>(RecordIdBoxer.INSTANCE)).r0(index.length).w0()));
            }
            selection =
                    CursorUtils.joinNonEmpty(
                            "AND",
                            (String[]) v1.u_2.m(v1.u_2.n0(selection), v1.u_2.n0(idCriterion))
                                    .x0(StringArrayFactory3.INSTANCE));

            v1.o_2 ids = v1.o_2.B(index);
            w1.u_2 idToString = String::valueOf;
            selectionArgs =
                    (String[]) v1.u_2
                            .m(v1.u_2.o0(selectionArgs), new v1.u_2<>(ids.c, new z1.n_2<>(ids.b, idToString)))
                            .x0(SelectionArrayFactory.INSTANCE);
        }

        ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri)
                .withValues(cv)
                .withSelection(selection, selectionArgs)
                .build();

        ContentProviderResult[] batch = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(Collections.singleton(cpo)));

        // The batch holds a single operation, so its only result carries the provider's row count.
        int count = batch[0].count;
        // Observers are told only when at least one row changed. A single index notifies its item
        // uri; otherwise the table uri is notified.
        if (count > 0) {
            contentResolver.notifyChange(id != null ? ContentUris.withAppendedId(PlaylistEntries.CONTENT_URI, index[0]) : PlaylistEntries.CONTENT_URI, contentObserver);
        }

        return count;
    }

    /**
     * Same as updateRecords, except that a single index targets and notifies a Playlists item uri.
     * With several indexes, the update goes to PlaylistEntries but Playlists is notified.
     */
    public static int updateRecordsOfType(ContentResolver contentResolver, ContentValues cv, String selection, String[] selectionArgs, ContentObserver contentObserver, long... index) throws OperationApplicationException, RemoteException {
        Long id = index.length == 1 ? index[0] : null;

        Uri uri;
        if (id != null) {
            uri = ContentUris.withAppendedId(Playlists.CONTENT_URI, id);
        } else {
            uri = PlaylistEntries.CONTENT_URI;
        }

        // The given selection and arguments are not applied; several ids are selected by an IN list
        selection = null;
        selectionArgs = null;
        if (index.length > 1) {
            String idCriterion;
            if (index.length == 0) {
                idCriterion = null;
            } else {
                idCriterion = String.format(
                        "%s IN (%s)",
                        PlaylistEntryColumns._ID.qualifiedName(),
                        TextUtils.join(", ", new v1.u_2<>(null, new z1.x_2<>(RecordIdTypeBoxer.INSTANCE)).r0(index.length).w0()));
            }
            selection =
                    CursorUtils.joinNonEmpty(
                            "AND",
                            (String[]) v1.u_2.m(v1.u_2.n0(selection), v1.u_2.n0(idCriterion))
                                    .x0(SortOrderArrayFactory2.INSTANCE));

            v1.o_2 ids = v1.o_2.B(index);
            w1.u_2 idToString = String::valueOf;
            selectionArgs =
                    (String[]) v1.u_2
                            .m(new v1.u_2<>(ids.c, new z1.n_2<>(ids.b, idToString)), v1.u_2.o0(selectionArgs))
                            .x0(StringArrayFactory2.INSTANCE);
        }

        ContentProviderOperation cpo = ContentProviderOperation.newUpdate(uri)
                .withValues(cv)
                .withSelection(selection, selectionArgs)
                .build();

        ContentProviderResult[] batch = contentResolver.applyBatch("com.dalrato.wfmu.provider", new ArrayList<>(Collections.singleton(cpo)));

        int count = batch[0].count;
        if (count > 0) {
            contentResolver.notifyChange(id != null ? ContentUris.withAppendedId(Playlists.CONTENT_URI, index[0]) : Playlists.CONTENT_URI, contentObserver);
        }

        return count;
    }

    /**
     * Null items, and items that map to no operation, are dropped. If nothing remains, the method
     * returns 0 without calling applyBatch.
     */
    public static int applyBatchCount(ContentResolver contentResolver, ContentObserver contentObserver, Object[] contentProviderOperations) throws OperationApplicationException, RemoteException {
        int count = 0;
        if (contentProviderOperations.length != 0) {
            v1.u_2 nonNullItems = v1.u_2.l0(contentProviderOperations).z0();
            z1.a0_2 mapped = new z1.a0_2<>(nonNullItems.b, ShowDeleteOperationFactory.INSTANCE);
            z1.u_2 nonNullOperations = new z1.u_2<>(mapped, new w1.z_2());
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<>((Collection<ContentProviderOperation>) new v1.u_2<>(null, nonNullOperations).g(v1.g_2.b()));

            if (!operations.isEmpty()) {
                Iterator el = v1.u_2.l0(contentResolver.applyBatch("com.dalrato.wfmu.provider", operations)).b;
                while (el.hasNext()) {
                    // ContentProviderResult.count is an Integer and is null for insert results.
                    // Every mapped operation must therefore report a count, or unboxing here
                    // throws.
                    count += ((ContentProviderResult) el.next()).count;
                }

                // Both history uris are notified together, and only when some row was affected.
                if (count > 0)
                {
                    contentResolver.notifyChange(ProviderContract.HistorySegments.CONTENT_URI, contentObserver);
                    contentResolver.notifyChange(ProviderContract.HistoryEpisodes.CONTENT_URI, contentObserver);
                }
            }
        }

        return count;
    }

    /**
     * Returns null for an empty array; otherwise returns the batch results, one per operation that
     * was built. Values that map to no operation are left out before the batch runs. The batch
     * still runs if every value was left out.
     */
    public static ContentProviderResult[] insertBatch(ContentResolver contentResolver, ContentObserver contentObserver, ContentValues[] contentValues) throws OperationApplicationException, RemoteException {
        ContentProviderResult[] el = null;
        if (contentValues.length != 0)
        {
            String archiveBookmarkId = EpisodeBookmarkColumns._ID.columnName();
            String archiveId = EpisodeBookmarkColumns.ARCHIVE_ID.columnName();
            String episodeId = EpisodeBookmarkColumns.EPISODE_ID.columnName();

            v1.u_2 values = v1.u_2.l0(contentValues);
            z1.a0_2 mapped = new z1.a0_2<>(values.b, new BookmarkBatchMapper(archiveBookmarkId, archiveId, episodeId, contentResolver));
            z1.u_2 nonNullOperations = new z1.u_2<>(mapped, new w1.z_2());
            ArrayList<ContentProviderOperation> operations =
                    new ArrayList<>((Collection<ContentProviderOperation>) new v1.u_2<>(null, nonNullOperations).g(v1.g_2.b()));

            el = contentResolver.applyBatch("com.dalrato.wfmu.provider", operations);

            // Each result is paired with the operation at the same position. Null uris are dropped
            // before notifying.
            z1.k0_2 insertedUris = new z1.k0_2<>(v1.u_2.l0(el).b, new y1.b_2<>(operations), InsertResultUriSelector.INSTANCE);
            v1.u_2 uris = new v1.u_2<>(null, new z1.u_2<>(insertedUris, new w1.z_2())).q();
            while (uris.b.hasNext()) {
                contentResolver.notifyChange((Uri) uris.b.next(), contentObserver);
            }
        }

        return el;
    }
}
