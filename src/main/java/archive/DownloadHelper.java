package archive;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Message;
import android.os.OperationCanceledException;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import app.util2.CursorUtils;
import app.playlist4.PlaylistEntryItem;
import data.provider.ArchivedEpisodeColumns;
import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;
import task.ContextTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public final class DownloadHelper {

    /**
     * Writes only the playback fields that actually differ from the stored playlist entry.
     * Observers are notified only when at least one row changed, and the archived-episode bookmark
     * is touched only when position or duration was supplied.
     */
    public static final class PlaybackUpdateTask extends ContextTask<PlaybackUpdateTask.Parameter, Void, Pair<PlaybackUpdateTask.Parameter, Boolean>> {

        public PlaybackUpdateTask(Context context, CancellationSignal cancellationSignal, ContentObserver contentObserver) {
            super(context, cancellationSignal, contentObserver);
        }

        @Override
        public Pair<Parameter, Boolean> doInBackground(Parameter... params) {
            // Only the first parameter is used; calling with an empty array throws
            // ArrayIndexOutOfBoundsException.
            final Parameter parameter = params[0];
            final Context context = getContext();
            if(context != null) {
                // At most four operations are added below; 6 is only the initial capacity.
                final ArrayList<ContentProviderOperation> operations = new ArrayList<>(6);

                final ContentResolver resolver = context.getContentResolver();
                final Uri itemUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, parameter.playlistEntryId);

                // detect media position change
                if (parameter.mediaPositionMillis != null) {
                    // "IS NOT" rather than "!=" makes a stored NULL count as different. An
                    // unchanged value matches no row and yields count 0, so it does not count as a
                    // playlist change. For example, a stored 42000 and a new 42000 give count 0,
                    // while a stored NULL and a new 42000 give count 1.
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withSelection(String.format("%s IS NOT ?", PlaylistEntryColumns.MEDIA_POSITION.columnName()),
                                    new String[] { String.valueOf(parameter.mediaPositionMillis) })
                            .withValue(PlaylistEntryColumns.MEDIA_POSITION.columnName(),
                                    parameter.mediaPositionMillis)
                            .build());
                }

                // Same change-only rule as for position: an equal stored duration updates nothing.
                if (parameter.mediaDurationMillis != null) {
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withValue(PlaylistEntryColumns.MEDIA_DURATION.columnName(),
                                    parameter.mediaDurationMillis)
                            .withSelection(String.format("%s IS NOT ?", PlaylistEntryColumns.MEDIA_DURATION.columnName()),
                                    new String[] { String.valueOf(parameter.mediaDurationMillis) })
                            .build());
                }

                // album art is not updated here
                PlaylistEntryColumns.ART_URI.columnName();

                // detect warning message change
                if (parameter.warningMessage != null) {
                    // The selection compares against the same text that is written, so re-sending
                    // an unchanged message matches no row.
                    final String columnName = PlaylistEntryColumns.WARNING_MESSAGE.columnName();
                    final String warningMessage = parameter.warningMessage.d(null);
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withValue(columnName, warningMessage)
                            .withSelection(String.format("%s IS NOT ?", columnName), new String[] { String.valueOf(warningMessage) })
                            .build());
                }

                // detect date played update
                if (parameter.touchDatePlayed) {
                    // The selection updates only an entry that was never played, or one that is
                    // not already the most recently played entry. Touching the same entry twice in
                    // a row therefore reports no change the second time. The subquery names the
                    // table literally, so it must match the provider's table name.
                    final long millis = jf.c_2.w().G();
                    operations.add(ContentProviderOperation
                            .newUpdate(itemUri)
                            .withValue(PlaylistEntryColumns.DATE_PLAYED.columnName(), millis)
                            .withSelection(String.format(
                                    "%1$s IS NULL OR %2$s != (SELECT %2$s FROM %3$s ORDER BY %1$s DESC LIMIT 1)",
                                    PlaylistEntryColumns.DATE_PLAYED.columnName(),
                                    PlaylistEntryColumns._ID.columnName(),
                                    "playlist_entries"),
                                    null)
                            .build());
                }

                // Once aborted, nothing is written and null is returned.
                if (!isAborted()) {
                    // execute all operations
                    final ContentProviderResult[] results;
                    try {
                        // When every parameter field is null or false, the batch is empty and
                        // playlistChanged stays false. Any failure returns null, which
                        // onPostExecute ignores.
                        results = resolver.applyBatch("com.example.stream.provider", operations);
                    } catch (SQLException | RemoteException | OperationApplicationException e) {
                        return null;
                    }

                    // A single operation that touched a row is enough to treat the entry as
                    // changed.
                    boolean playlistChanged = false;
                    final Iterator<?> resultIterator = v1.u_2.l0(results).b;
                    while (resultIterator.hasNext()) {
                        if (((ContentProviderResult) resultIterator.next()).count > 0) {
                            playlistChanged = true;
                            break;
                        }
                    }

                    if(playlistChanged) {
                        // update playlist item uri
                        resolver.notifyChange(itemUri, contentObserver);

                        // only bookmark and broadcast if position or duration has changed
                        if(parameter.mediaPositionMillis != null || parameter.mediaDurationMillis != null) {
                            // find an existing showBookmark or insert a new one
                            final Long result;
                            try {
                                result = findOrInsertBookmark(resolver, parameter.playlistEntryId);
                            } catch (SQLException | OperationCanceledException e) {
                                return null;
                            }

                            // Null means no bookmark row was inserted or updated. -1 means an
                            // existing row was updated without a known id, so the whole
                            // archived-episodes URI is notified instead of a single row.
                            if (result != null) {
                                final Uri baseUri = ProviderContract.ArchivedEpisodes.CONTENT_URI;
                                final Uri uri = result != -1L
                                        ? ContentUris.withAppendedId(baseUri, result)
                                        : baseUri;
                                resolver.notifyChange(uri, contentObserver);
                            }
                        }
                    }

                    // Null is returned on abort, on failure or with no context; a Pair is returned
                    // otherwise, even when nothing changed.
                    return Pair.create(parameter, playlistChanged);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Pair<Parameter, Boolean> result) {
            super.onPostExecute(result);
            if (result != null) {
                final Parameter parameter = result.first; // ignored

            }
        }

        /**
         * Reads the entry's archive id, episode id, show id and completion state, then inserts an
         * archived-episode row. If that insert hits a constraint, only the completion flag is
         * updated, and only when it differs. Returns the new row id, -1 when exactly one existing
         * row was updated, or null otherwise. Exceptions from the query, including cancellation,
         * propagate to the caller.
         */
        public final Long findOrInsertBookmark(
                ContentResolver resolver,
                long playlistEntryId) {
            Long showBookmarkId;
            final Integer archiveId;
            final Integer episodeId;
            final String showId;
            final boolean complete;

            // Matches only entries whose three ids are non-null and whose show has a row in
            // show_bookmarks. The qualified names make the subquery compare show_bookmarks' show
            // id with the playlist entry's show id, not with itself.
            final String selection = String.format("%1$s = ? AND %2$s IS NOT NULL AND %3$s IS NOT NULL AND %4$s IS NOT NULL AND EXISTS (SELECT %5$s FROM %6$s WHERE %7$s = %8$s)",
                            PlaylistEntryColumns._ID.qualifiedName(),
                            PlaylistEntryColumns.ARCHIVE_ID.qualifiedName(),
                            PlaylistEntryColumns.EPISODE_ID.qualifiedName(),
                            PlaylistEntryColumns.SHOW_ID.qualifiedName(),
                            ShowBookmarkColumns.SHOW_ID.columnName(),
                            "show_bookmarks",
                            ShowBookmarkColumns.SHOW_ID.qualifiedName(),
                            PlaylistEntryColumns.SHOW_ID.qualifiedName());
            final String[] selectionArgs = new String[] { String.valueOf(playlistEntryId) };

            final v1.u_2<PlaylistEntryColumns> projectionColumns = v1.u_2.l0(
                    PlaylistEntryColumns.ARCHIVE_ID,
                    PlaylistEntryColumns.EPISODE_ID,

                    // completion columns
                    PlaylistEntryColumns.MEDIA_POSITION,
                    PlaylistEntryColumns.MEDIA_DURATION,
                    PlaylistEntryColumns.SHOW_ID);
            final w1.i_2<PlaylistEntryColumns, String> toQualifiedName = PlaylistEntryColumns::qualifiedName;
            final Iterator<String> projectionNames = new z1.a0_2<>(projectionColumns.b, toQualifiedName);
            final ArrayList<String> projectionList = new ArrayList<>();
            while (projectionNames.hasNext()) {
                projectionList.add(projectionNames.next());
            }
            // Columns are read back by name below, so their order here does not matter.
            final String[] projection = projectionList.toArray(new String[0]);

            try (Cursor cursor = resolver.query(
                    ProviderContract.PlaylistEntries.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    cancellationSignal)) {

                // The selection is on the entry id, so only the first row is read.
                if(cursor != null && cursor.moveToFirst()) {
                    // read columns
                    archiveId = CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.ARCHIVE_ID.columnName());
                    episodeId = CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.EPISODE_ID.columnName());
                    showId = CursorUtils.getStringOrNullByName(cursor, PlaylistEntryColumns.SHOW_ID.columnName());

                    // read completion data
                    final Long mediaPosMs = CursorUtils.getLongOrNullByName(cursor, PlaylistEntryColumns.MEDIA_POSITION.columnName());
                    final Long mediaDurationMs = CursorUtils.getLongOrNullByName(cursor, PlaylistEntryColumns.MEDIA_DURATION.columnName());
                    // A missing position or duration counts as not complete.
                    complete = mediaPosMs != null && mediaDurationMs != null && PlaylistEntryItem.isCompleted(mediaPosMs, mediaDurationMs);
                }
                else {
                    // Playlist entry not found or not mapped to an archived item
                    archiveId = episodeId = null;
                    showId = null;
                    complete = false;
                }
            }

            // Nothing is written unless hasBothIds accepts the pair; otherwise null is returned.
            if(DownloadHelper.hasBothIds(archiveId, episodeId)) {
                // insert values
                final ContentValues values = new ContentValues(4);
                values.put(ArchivedEpisodeColumns.ARCHIVE_ID.columnName(), archiveId);
                values.put(ArchivedEpisodeColumns.EPISODE_ID.columnName(), episodeId);
                values.put(ArchivedEpisodeColumns.SHOW_ID.columnName(), showId);
                final String completedColName = ArchivedEpisodeColumns.MEDIA_COMPLETED.columnName();
                // The boolean is stored as 1 or 0, which is what the "= 1" checks in the update
                // selection rely on.
                values.put(completedColName, complete);

                try {
                    final Uri result = resolver.insert(ProviderContract.ArchivedEpisodes.CONTENT_URI, values);
                    if(result != null) {
                        // The new row id is taken from the last path segment of the returned URI.
                        showBookmarkId = ContentUris.parseId(result);
                    }
                    else {
                        showBookmarkId = null;
                    }
                } catch (SQLiteConstraintException sqlEx) {
                    // bookmark already exists; do an update statement
                    // keep the completion column; remove all other keys
                    final Iterator<String> keys = new y1.b_2<>(new ArrayList<>(values.keySet()));
                    final Iterator<String> it = new z1.u_2<>(keys,
                            new w1.y_2<>(key -> completedColName.equals(key)));

                    // exclude these values in the update statement
                    while (it.hasNext())
                        values.remove(it.next());

                    // only update a record whose archive and episode ids match
                    // and whose stored completion state differs from the new one
                    final String selectiony = String.format(
                            "%1$s = ? AND %2$s = ? AND " +
                                    (complete ? "(%3$s IS NULL OR %3$s != 1)" : "%3$s = 1"),
                            ArchivedEpisodeColumns.ARCHIVE_ID.qualifiedName(),
                            ArchivedEpisodeColumns.EPISODE_ID.qualifiedName(),
                            ArchivedEpisodeColumns.MEDIA_COMPLETED.qualifiedName()
                    );

                    final w1.o_2 toText = Integer::toString;
                    // The argument order, archive id then episode id, must match placeholders %1$s
                    // and %2$s.
                    final Iterator<String> idTexts = new z1.f_2<>(v1.l_2.z(archiveId, episodeId).b, toText);
                    final ArrayList<String> idTextList = new ArrayList<>();
                    while (idTexts.hasNext()) {
                        idTextList.add(idTexts.next());
                    }
                    final String[] selectiony2 = idTextList.toArray(new String[0]);
                    // With complete true, rows whose flag is NULL or 0 are updated; with complete
                    // false, only rows whose flag is 1. A row already in the requested state
                    // updates 0 rows, so null is returned and no notification follows.
                    final int updateStored = resolver.update(
                            ProviderContract.ArchivedEpisodes.CONTENT_URI,
                            values,
                            selectiony,
                            selectiony2);

                    // Zero rows, or more than one, both return null.
                    if (updateStored == 1) {
                        // assume constraint exception was triggered by selection condition (not dupe)
                        showBookmarkId = -1L;
                    } else {
                        showBookmarkId = null;
                    }
                }
            }
            else {
                showBookmarkId = null;
            }

            return showBookmarkId;
        }

        /**
         * A null field, or a false touchDatePlayed, means the related column is left alone.
         * playlistEntryId is fixed at construction.
         */
        public static final class Parameter {
            public Long mediaPositionMillis;
            public Long mediaDurationMillis;
            public v1.r_2<String> warningMessage;
            public boolean touchDatePlayed;
            public final long playlistEntryId;

            public Parameter(long playlistEntryId) {
                this.playlistEntryId = playlistEntryId;
            }

            @Override
            public String toString() {
                return "Parameter{" +
                        "playlistEntryId=" + playlistEntryId +
                        ", mediaPositionMillis=" + mediaPositionMillis +
                        ", mediaDurationMillis=" + mediaDurationMillis +
                        ", artPictureUri=" + null +
                        ", warningMessage=" + warningMessage +
                        ", touchDatePlayed=" + touchDatePlayed +
                        ", onResolverOperationsAppliedCallback=" + null +
                        '}';
            }

            public static final class Builder {
                public final Parameter parameter;

                public Builder(long playlistEntryId) {
                    this.parameter = new Parameter(playlistEntryId);
                }

                public Builder setMediaPositionMillis(long aLong) {
                    this.parameter.mediaPositionMillis = aLong;
                    return this;
                }

                public Builder setWarningMessage(String warningMessage) {
                    this.parameter.warningMessage = v1.r_2.c(null);
                    return this;
                }
            }
        }
    }

    /**
     * Loads playlist entries as ContentValues. offset and count are not used in the query; they
     * are passed along unchanged with the result message. A null projection or sortOrder is passed
     * straight to the query.
     */
    public static class ListLoadTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {

        public static final int ZERO_VALUE = 0;

        public int offset;
        public int count;
        public String[] projection;
        public String sortOrder;
        public PlaylistEntryColumns idColumn;

        public ListLoadTask(Context context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
            this.idColumn = PlaylistEntryColumns._ID;
        }

        @Override
        public ArrayList<ContentValues> doInBackground(Long... ids) {
            ArrayList<ContentValues> list = null;
            final Context context;
            if((context = getContext()) != null) {
                // drop null ids and unbox the rest
                final v1.u_2<Long> nonNullIds = v1.u_2.l0(ids).z0();
                final w1.e0_2<Long> toLong = Long::longValue;
                final long[] idValues = x1.b_2.b(new z1.d0_2<>(nonNullIds.b, toLong));

                // build item selections
                final String selection;
                // With no ids, or only null ids, there is no filter, so every playlist entry is
                // loaded.
                if (idValues.length == 0) {
                    selection = null;
                } else {
                    // one placeholder per id
                    final Iterator<String> placeholders =
                            new z1.z_2<>(new z1.x_2<String>(() -> "?"), (long) idValues.length);
                    // One placeholder per id: three ids give "<qualified id> IN (?, ?, ?)".
                    selection = String.format("%s IN (%s)",
                            idColumn.qualifiedName(),
                            TextUtils.join(", ", new v1.u_2(null, placeholders).w0()));
                }

                // build selection arguments
                final String[] selectionArgs;
                if (idValues.length == 0) {
                    selectionArgs = null;
                } else {
                    final w1.u_2 toText = String::valueOf;
                    // Arguments are built in the same order as the ids, one per placeholder.
                    final Iterator<String> idTexts = new z1.n_2<>(v1.o_2.B(idValues).b, toText);
                    final ArrayList<String> args = new ArrayList<>();
                    while (idTexts.hasNext()) {
                        args.add(idTexts.next());
                    }
                    selectionArgs = args.toArray(new String[0]);
                }

                // Cancellation is swallowed, so a cancelled load returns null without sending a
                // message.
                try(Cursor cursor = context.getContentResolver().query(
                        ProviderContract.PlaylistEntries.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder,
                        cancellationSignal)) {
                    if (cursor != null) {
                        list = CursorUtils.cursorToContentValuesList(cursor, null);
                        // The returned Message is not used here.
                        buildMessage(list);
                    }
                }
                catch (OperationCanceledException ignored) {}
            }
            return list;
        }

        public Message buildMessage(ArrayList<ContentValues> originalResult) {
            return sendResultMessage(originalResult, offset, count);
        }
    }

    public static final class ShowInsertTask extends ContextTask<ContentValues, Void, Uri[]> {
        public static final int DEFAULT_MODE = 0;

        public static final class InsertResult {
            public final Uri[] uris;
            public final Parcelable state;

            public InsertResult(Uri[] uris, Parcelable state) {
                this.uris = uris;
                this.state = state;
            }
        }

        public Parcelable extras;

        public ShowInsertTask(Context context, CancellationSignal cancellationSignal, ContentObserver contentObserver) {
            super(context, cancellationSignal, null);
        }


        /**
         * A null dateCreated is replaced by jf.c_2.w().
         */
        public static ContentValues buildShowValues(String title, jf.c_2 dateCreated, boolean autoDownload) {
            final ContentValues out = new ContentValues(3);
            final jf.c_2 instant = dateCreated == null ? jf.c_2.w() : dateCreated;
            out.put(PlaylistColumns.TITLE.columnName(), title);
            out.put(PlaylistColumns.DATE_CREATED.columnName(), instant.b);
            out.put(PlaylistColumns.AUTO_DOWNLOAD.columnName(), autoDownload);
            return out;
        }

        @Override
        public Uri[] doInBackground(ContentValues... params) {
            final Context context;
            Uri[] uris = null;
            if((context = getContext()) != null) {
                // An aborted task inserts nothing, sends no message and returns null.
                if(!isAborted()) {
                    try {
                        final ContentResolver resolver = context.getContentResolver();
                        final Iterable<ContentValues> it = Arrays.asList(params);
                        uris = applyBatchForUris(resolver, contentObserver, it);
                    } catch (SQLException | RemoteException | OperationApplicationException exception) {
                        // Failed.
                        return uris;
                    }
                    // The message is sent only after a successful batch; a failed batch returns
                    // null without one.
                    sendResultMessage(new InsertResult(uris, extras), 0, 0);
                }
            }
            return uris;
        }
    }

    /**
     * Deletes the playlist entries with the given ids and reports those ids. Null ids are dropped.
     * Delete failures and cancellation are swallowed, so the task returns null and sends no
     * message.
     */
    public static final class BookmarkLookupTask extends ContextTask<Long, Void, BookmarkLookupTask.LookupResult> {

        public BookmarkLookupTask(Context context, ContentObserver contentObserver, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal, contentObserver);
        }

        @Override
        public BookmarkLookupTask.LookupResult doInBackground(Long... params) {
            final Context context = getContext();
            BookmarkLookupTask.LookupResult result = null;
            if (context != null) {
                // drop null ids and unbox the rest
                final v1.u_2<Long> nonNullIds = v1.u_2.l0(params).z0();
                final w1.e0_2<Long> toLong = Long::longValue;
                final long[] playlistEntryIds = x1.b_2.b(new z1.d0_2<>(nonNullIds.b, toLong));

                final v1.o_2 idStream = v1.o_2.B(playlistEntryIds);
                // A single zero id rejects the whole call with IllegalArgumentException before
                // anything is deleted.
                boolean hasZeroId = false;
                while (idStream.b.hasNext()) {
                    if (idStream.b.a() == 0L) {
                        hasZeroId = true;
                        break;
                    }
                }

                if(!hasZeroId) {
                    try {
                        final int deleteCount = deletePlaylistEntriesByIds(context, contentObserver, cancellationSignal, null, null, playlistEntryIds);
                        result = new LookupResult(playlistEntryIds, deleteCount);
                        sendResultMessage(result, 0, 0);
                    } catch (SQLException | RemoteException | OperationApplicationException | OperationCanceledException ignored) {
                    }
                }
                else {
                    // argument array contains a zero ID value
                    throw new IllegalArgumentException();
                }
            }
            return result;
        }

        public static final class LookupResult {
            public final long[] ids;
            public LookupResult(long[] ids, int rowsAffected) {
                this.ids = ids;
            }
        }
    }

    public static class ArgsTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {

        public static final int DEFAULT_FLAGS = 0;

        public final String[] names;

        public ArgsTask(Context context, CancellationSignal cancellationSignal, String[] names) {
            super(context, cancellationSignal);
            this.names = names;
        }

        /**
         * Running this task always throws.
         */
        @Override
        protected ArrayList<ContentValues> doInBackground(Long[] params) {
            // this task has no background implementation
            throw new AbstractMethodError();
        }
    }

    public static final class InsertUrisTask extends ContextTask<ContentValues, Void, Uri[]> {

        public static final int DEFAULT_KIND = 0;
        public final long archiveId;
        public final int flags;

        public InsertUrisTask(Context context, ContentObserver contentObserver, long archiveId, int flags) {
            super(context, null, null);
            this.archiveId = archiveId;
            this.flags = flags;
        }

        @Override
        public Uri[] doInBackground(ContentValues... mediaValues) {
            final Context context;
            Uri[] results = null;
            if((context = getContext()) != null) {
                try {
                    final ContentResolver resolver = context.getContentResolver();
                    results = applyBatchWithIds(resolver, contentObserver, archiveId, flags, mediaValues);
                } catch (SQLException | RemoteException | OperationApplicationException exception) {
                    // Failed.
                }
                // The result is sent even when the batch failed, so receivers get null in that
                // case.
                sendResult(results);
            }
            return results;
        }
    }

    /**
     * Holds the raw batch results together with their URIs.
     */
    public static final class BatchResult {
        public final ContentProviderResult[] results;
        public final Uri[] uris;

        public BatchResult(ContentProviderResult[] results, Uri[] uris) {
            this.results = results;
            this.uris = uris;
        }
    }
}
