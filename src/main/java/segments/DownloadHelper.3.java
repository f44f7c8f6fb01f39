package segments;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import app.feed2.SegmentsParser;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import task.ContextTask;
import app.util2.CursorUtils;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Background tasks that query, add and remove segment bookmarks.
 */
public final class DownloadHelper {

    /**
     * Looks up segment bookmarks that match any of the given title, artist and album triples.
     */
    public static final class SegmentLookupTask extends ContextTask<SegmentLookupTask.SegmentKey, Void, ArrayList<ContentValues>> {

        public static final int NO_FLAGS = 0;

        public SegmentLookupTask(@NonNull Context context, @Nullable CancellationSignal signal) {
            super(context, signal);
        }

        /**
         * Identifies a segment by its title, artist and album, any of which may be null.
         */
        public static final class SegmentKey {
            public final @Nullable String title;
            public final @Nullable String artist;
            public final @Nullable String album;

            public SegmentKey(@Nullable String title, @Nullable String artist, @Nullable String album) {
                this.title = title;
                this.artist = artist;
                this.album = album;
            }

            /**
             * Two keys are equal when all three fields match, with null matching only null.
             * hashCode uses the same three fields, so keys behave consistently in hash-based
             * collections.
             */
            @Override
            public boolean equals(Object obj) {
                if (this == obj) {
                    return true;
                }
                if (obj == null || SegmentKey.class != obj.getClass()) {
                    return false;
                }

                final SegmentKey that = (SegmentKey) obj;
                return Objects.equals(this.title, that.title)
                        && Objects.equals(this.artist, that.artist)
                        && Objects.equals(this.album, that.album);
            }

            @Override
            public int hashCode() {
                return Objects.hash(this.title, this.artist, this.album);
            }

            /**
             * Copies only title, artist and album from the segment.
             */
            public SegmentKey(SegmentsParser.Segment segment) {
                this(segment.title, segment.artist, segment.album);
            }
        }

        @Nullable
        @Override
        public ArrayList<ContentValues> doInBackground(@NonNull SegmentKey... keys) {
            final Context context = this.context();
            ArrayList<ContentValues> result = null;
            // Without a context or at least one key no query runs, nothing is dispatched and null
            // comes back.
            if(context == null || keys.length == 0) {
                return null;
            }

            v1.u_2 columns = v1.u_2.l0(new SegmentBookmarkColumns[]{SegmentBookmarkColumns._ID,
                    SegmentBookmarkColumns.SEGMENT_TITLE, SegmentBookmarkColumns.SEGMENT_ARTIST,
                    SegmentBookmarkColumns.SEGMENT_ALBUM});
            w1.i_2 toQualifiedName = (w1.i_2<SegmentBookmarkColumns, String>) SegmentBookmarkColumns::qualifiedName;
            z1.a0_2 nameIterator = new z1.a0_2<>(columns.b, toQualifiedName);
            ArrayList names = new ArrayList<>();
            while (nameIterator.hasNext()) {
                names.add(nameIterator.next());
            }
            int nameCount = names.size();
            // Collected elements are copied into a typed array, bounded by the largest safe array size.
            if (nameCount >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] nameBuffer = new Object[0];
            try {
                // The buffer is sized to the element count so toArray fills it in place. Nothing
                // is copied from the zero-length source.
                nameBuffer = Arrays.copyOf(nameBuffer, nameCount);
            } catch (NoSuchMethodError e) {
                Object[] grown = (Object[]) u1.a.D(nameBuffer, nameCount);
                System.arraycopy(nameBuffer, 0, grown, 0, Math.min(nameCount, 0));
                nameBuffer = grown;
            }
            // The typed copy into projection keeps the order the columns were listed in above.
            Object[] nameArray = names.toArray(nameBuffer);
            final String[] projection = new String[nameCount];
            System.arraycopy(nameArray, 0, projection, 0, nameCount);

            v1.u_2 clauseKeys = v1.u_2.l0(keys);
            SegmentSelectionFunction toClause = SegmentSelectionFunction.INSTANCE;
            z1.a0_2 clauseIterator = new z1.a0_2<>(clauseKeys.b, toClause);
            ArrayList clauseList = new ArrayList<>();
            while (clauseIterator.hasNext()) {
                clauseList.add(clauseIterator.next());
            }
            int clauseCount = clauseList.size();
            if (clauseCount >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] clauseBuffer = new Object[0];
            try {
                clauseBuffer = Arrays.copyOf(clauseBuffer, clauseCount);
            } catch (NoSuchMethodError e) {
                Object[] grown = (Object[]) u1.a.D(clauseBuffer, clauseCount);
                System.arraycopy(clauseBuffer, 0, grown, 0, Math.min(clauseCount, 0));
                clauseBuffer = grown;
            }
            Object[] clauseArray = clauseList.toArray(clauseBuffer);
            String[] clauses = new String[clauseCount];
            System.arraycopy(clauseArray, 0, clauses, 0, clauseCount);
            // There is one clause per key, combined with OR, so a row that matches any of the keys
            // is returned.
            final String selection = CursorUtils.joinClauses("OR", clauses);

            // Arguments are built from the same keys in the same order as the clauses above.
            // selectionArgs must line up one-to-one with the placeholders in selection, so both
            // loops have to keep walking the keys in the same order.
            v1.u_2 argKeys = v1.u_2.l0(keys);
            SegmentArgsFunction toArgs = SegmentArgsFunction.INSTANCE;
            z1.a0_2 argsIterator = new z1.a0_2<>(argKeys.b, toArgs);
            StreamPassThrough flatten = StreamPassThrough.INSTANCE;
            z1.w_2 flatIterator = new z1.w_2<>(argsIterator, flatten);
            w1.z_2 nonNull = new w1.z_2();
            Iterator argIterator = new z1.u_2<>(flatIterator, nonNull);
            ArrayList argList = new ArrayList<>();
            while (argIterator.hasNext()) {
                argList.add(argIterator.next());
            }
            int argCount = argList.size();
            if (argCount >= 2147483639L) {
                throw new IllegalArgumentException("Stream size exceeds max array size");
            }
            Object[] argBuffer = new Object[0];
            try {
                argBuffer = Arrays.copyOf(argBuffer, argCount);
            } catch (NoSuchMethodError e) {
                Object[] grown = (Object[]) u1.a.D(argBuffer, argCount);
                System.arraycopy(argBuffer, 0, grown, 0, Math.min(argCount, 0));
                argBuffer = grown;
            }
            Object[] argArray = argList.toArray(argBuffer);
            final String[] selectionArgs = new String[argCount];
            System.arraycopy(argArray, 0, selectionArgs, 0, argCount);

            Cursor cursor = null;
            try {
                final ContentResolver contentResolver = context.getContentResolver();
                cursor = contentResolver.query(
                        ProviderContract.SegmentBookmarks.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        this.signal
                );
                // A null cursor ends the task without a dispatch.
                if(cursor == null) {
                    return null;
                }
                result = CursorUtils.cursorToContentValuesList(cursor, null);
            } catch (OperationCanceledException e) {
                return null;
            } finally {
                if(cursor != null) {
                    cursor.close();
                }
            }
            // Results reach callers only through dispatch, with offset and limit both 0. The
            // return value of this method is always null.
            this.dispatch(result, 0, 0);
            return null;
        }
    }

    /**
     * Loads bookmark rows by id, using the projection and id column set on the task.
     */
    public static class BookmarkIdsTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {
        public static final int NO_FLAGS = 0;
        /**
         * Passed unchanged to dispatch, together with limit. Both start at 0 unless the caller
         * sets them.
         */
        public int offset;
        public int limit;
        /**
         * A null projection is passed straight to the query.
         */
        public String[] projection;
        public SegmentBookmarkColumns idColumn = SegmentBookmarkColumns._ID;

        public BookmarkIdsTask(@NonNull Context context, @Nullable CancellationSignal signal) {
            super(context, signal);
        }

        @Nullable
        @Override
        public ArrayList<ContentValues> doInBackground(Long... ids) {
            Context context = this.context();
            if(context == null) {
                return null;
            }

            v1.u_2 idStream = v1.u_2.l0(ids).z0();
            w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
            final long[] longIds = x1.b_2.b(new z1.d0_2<>(idStream.b, toLong));
            final String selection;
            // With no ids, selection and selectionArgs are both null, so the query is not narrowed
            // and every row is returned rather than none.
            if(longIds.length == 0) {
                selection = null;
            }
            else {
                Object[] formatArgs = new Object[2];
                formatArgs[0] = this.idColumn.qualifiedName();
                PlaceholderSupplier placeholder = PlaceholderSupplier.INSTANCE;
                z1.x_2 placeholders = new z1.x_2<>(placeholder);
                long placeholderCount = longIds.length;
                if (placeholderCount < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                formatArgs[1] = TextUtils.join(", ", (placeholderCount == 0L ? v1.u_2.x()
                        : new v1.u_2(null, new z1.z_2<>(placeholders, placeholderCount))).w0());
                // One placeholder per id, separated by ", ". For example, ids 4, 9 and 12 give the
                // qualified id column followed by IN with three placeholders, and selectionArgs
                // "4", "9", "12".
                selection = String.format("%s IN (%s)", formatArgs);
            }
            final String[] selectionArgs;
            if(longIds.length == 0) {
                selectionArgs = null;
            }
            else {
                // Ids become their decimal strings, in input order, so that they match the
                // placeholders built above.
                v1.o_2 longStream = v1.o_2.B(longIds);
                w1.u_2 toText = String::valueOf;
                z1.n_2 textIterator = new z1.n_2<>(longStream.b, toText);
                ArrayList texts = new ArrayList<>();
                while (textIterator.hasNext()) {
                    texts.add(textIterator.next());
                }
                int size = texts.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] buffer = new Object[0];
                try {
                    buffer = Arrays.copyOf(buffer, size);
                } catch (NoSuchMethodError e) {
                    Object[] grown = (Object[]) u1.a.D(buffer, size);
                    System.arraycopy(buffer, 0, grown, 0, Math.min(size, 0));
                    buffer = grown;
                }
                Object[] textArray = texts.toArray(buffer);
                selectionArgs = new String[size];
                System.arraycopy(textArray, 0, selectionArgs, 0, size);
            }
            ContentResolver contentResolver = context.getContentResolver();
            ArrayList<ContentValues> result = null;
            try {
                Cursor cursor = contentResolver.query(
                        ProviderContract.SegmentBookmarks.CONTENT_URI,
                        this.projection,
                        selection,
                        selectionArgs,
                        null,
                        this.signal
                );
                if(cursor == null) {
                    return null;
                }
                // The cursor is closed even if converting it throws.
                try {
                    result = CursorUtils.cursorToContentValuesList(cursor, null);
                } finally {
                    cursor.close();
                }
            } catch (OperationCanceledException e) {
                return null;
            }

            // Unlike the lookup task, this task both dispatches the rows and returns them.
            this.dispatch(result, this.offset, this.limit);
            return result;
        }
    }

    /**
     * Removes bookmarks by row id and by ArchiveShowKey in one run. The affected rows are kept so
     * that the removal can be undone.
     */
    public static final class RemoveSegmentsTask extends ContextTask<Object, Void, RemoveSegmentsTask.Result> {
        public static final int NO_FLAGS = 0;
        public boolean notifyOnChange = true;

        public RemoveSegmentsTask(@NonNull Context context, @Nullable CancellationSignal signal, @Nullable ContentObserver observer) {
            super(context, signal, observer);
        }

        /**
         * The message is pluralised on the number of removed rows. An undo action is attached only
         * when there is at least one row to restore.
         */
        @NonNull
        public static Snackbar createRemovedSnackbar(@NonNull Context context, @NonNull View anchorView, @NonNull ContentValues[] values, @Nullable ContentObserver observer, @Nullable CancellationSignal signal) {
            final int count = values.length;

            final Resources resources = context.getResources();
            final String message = resources.getQuantityString(R.plurals.snackbar_bookmark_segments_removed, count, count);

            final Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
            if (values.length > 0) {
                // The listener keeps the removed values, so it can put the same rows back.
                final View.OnClickListener listener = new UndoRemoveClickListener(signal, context, observer, values);
                snackbar.setAction(R.string.action_undo, listener);
            }
            return snackbar;
        }

        @Nullable
        @Override
        public Result doInBackground(@NonNull Object... params) {
            final Context context = this.context();
            if (context == null || this.isSignalCanceled()) {
                return null;
            }
            Result totals = null;

            // params may mix Long ids and ArchiveShowKey values. Ids and keys are each collected
            // from the same params for their own delete call.
            v1.u_2 idStream = v1.u_2.l0(params).q0(Long.class);
            w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
            final long[] ids = x1.b_2.b(new z1.d0_2<>(idStream.b, toLong));
            final ArchiveEpisodeLoader.ArchiveShowKey[] keys = (ArchiveEpisodeLoader.ArchiveShowKey[]) v1.u_2.l0(params)
                    .q0(ArchiveEpisodeLoader.ArchiveShowKey.class)
                    .x0(ArchiveEpisodeLoader.ArchiveShowKey[]::new);

            ContentResolver contentResolver = context.getContentResolver();
            try {
                // Rows are deleted by id first and by key second. If either call throws one of the
                // exceptions caught below, the task returns null without dispatching, even when
                // the deletions by id have already gone through.
                Pair<Integer, List<ContentValues>> countAndIdSnapshot = DownloadHelper.deleteRecordIds(contentResolver, this.observer, this.signal, this.notifyOnChange, ids);
                Pair<Integer, List<ContentValues>> countAndUriSnapshot = DownloadHelper.deleteEntriesFromUri(contentResolver, this.observer, this.signal, this.notifyOnChange, keys);
                // The count is the sum of both deletions. For example, 2 rows by id and 3 by key
                // give 5.
                int totalCount = countAndIdSnapshot.first + countAndUriSnapshot.first;
                // The snapshot lists the rows deleted by id before those deleted by key.
                ContentValues[] totalSnapshot = (ContentValues[]) v1.u_2.l0(new List[]{countAndIdSnapshot.second, countAndUriSnapshot.second})
                        .N(v1.u_2::i0)
                        .x0(ContentValues[]::new);
                totals = new Result(totalCount, totalSnapshot);
            } catch (SQLException | RemoteException | OperationApplicationException | OperationCanceledException e) {
                return totals;
            }

            this.dispatch(totals, 0, 0);
            return totals;
        }

        /**
         * count is the total number of rows deleted. values holds the rows that were captured
         * while deleting.
         */
        public static final class Result {
            public final int count;
            public final @NonNull ContentValues[] values;

            private Result(int count, @NonNull ContentValues[] values) {
                this.count = count;
                this.values = values;
            }
        }
    }

    /**
     * Inserts bookmark rows in one batch and reports the provider results.
     */
    public static final class InsertSegmentsTask extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        public static final int NO_FLAGS = 0;

        public InsertSegmentsTask(@NonNull Context context, @Nullable ContentObserver observer, @Nullable CancellationSignal signal) {
            super(context, signal, observer);
        }

        /**
         * Unlike the removal snackbar, the undo action is attached even when no URIs were
         * inserted. The listener receives the inserted URIs.
         */
        public static Snackbar createAddedSnackbar(@NonNull Context context, @NonNull View anchorView, @NonNull Uri[] insertedUris, @Nullable ContentObserver observer, @Nullable CancellationSignal signal) {
            final int count = insertedUris.length;
            final Resources resources = context.getResources();
            final String message = resources.getQuantityString(R.plurals.snackbar_bookmark_segments_added, count, count);
            final Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
            final View.OnClickListener listener = new CancelableQueryClickListener(signal, context, observer, insertedUris);
            snackbar.setAction(R.string.action_undo, listener);
            return snackbar;
        }

        @Nullable
        @Override
        public ContentProviderResult[] doInBackground(@NonNull ContentValues... params) {
            final Context context = this.context();
            // Cancellation is checked only before the batch starts. After that the batch is not
            // interrupted from here.
            if(context == null || (this.signal != null && this.signal.isCanceled())) {
                return null;
            }
            ContentProviderResult[] result = null;

            final ContentResolver contentResolver = context.getContentResolver();
            try {
                result = DownloadHelper.applyBatchAndNotifyMapped(contentResolver, this.observer, Arrays.asList(params));
            } catch (SQLException | RemoteException | OperationApplicationException e) {
                return result;
            }

            this.dispatch(result, 0, 0);
            return result;
        }

        /**
         * Builds bookmark values for the given ids. Ids for which the loader yields nothing are
         * left out, so the result can be shorter than the input.
         */
        public static final class SegmentValuesLoadTask extends ContextTask<Long, Void, ContentValues[]> {
            public ScheduleLoader.Slot mapper;
            public jf.c_2 clock;

            public SegmentValuesLoadTask(@NonNull Context context, @Nullable CancellationSignal signal) {
                super(context, signal);
            }

            @Nullable
            @Override
            public ContentValues[] doInBackground(@NonNull Long... params) {
                final Long[] idObjects = params;
                v1.u_2 idStream = v1.u_2.l0(idObjects);
                w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
                // Ids are unboxed before the context check, so a null element fails here even when
                // no context is available.
                final long[] ids = x1.b_2.b(new z1.d0_2<>(idStream.b, toLong));

                final Context context = this.context();
                ContentValues[] result = null;
                if(context != null) {
                    final CancellationSignal signal = this.signal;
                    final jf.c_2 clock = this.clock;
                    // The time value is taken once, so every id loaded in this run shares the same
                    // one.
                    final jf.c_2 now = clock == null ? jf.c_2.w() : clock;
                    try {
                        v1.o_2 idLongStream = v1.o_2.B(ids);
                        EpisodeLoader loader = new EpisodeLoader(this, context, signal, now);
                        z1.n_2 valuesIterator = new z1.n_2<>(idLongStream.b, loader);
                        w1.z_2 nonNull = new w1.z_2();
                        Iterator iterator = new z1.u_2<>(valuesIterator, nonNull);
                        ArrayList list = new ArrayList<>();
                        while (iterator.hasNext()) {
                            list.add(iterator.next());
                        }
                        int size = list.size();
                        if (size >= 2147483639L) {
                            throw new IllegalArgumentException("Stream size exceeds max array size");
                        }
                        Object[] buffer = new Object[0];
                        try {
                            buffer = Arrays.copyOf(buffer, size);
                        } catch (NoSuchMethodError e) {
                            Object[] grown = (Object[]) Array.newInstance(buffer.getClass().getComponentType(), size);
                            System.arraycopy(buffer, 0, grown, 0, Math.min(size, 0));
                            buffer = grown;
                        }
                        Object[] valuesArray = list.toArray(buffer);
                        ContentValues[] values = new ContentValues[size];
                        System.arraycopy(valuesArray, 0, values, 0, size);
                        result = values;
                    } catch (OperationCanceledException e) {
                        // Ignored
                    }

                    // dispatchValues runs whenever a context exists, including after cancellation,
                    // when it receives null.
                    this.dispatchValues(result);
                }
                return result;
            }
        }

        /**
         * Mutable holder for one bookmark row. Fill in the fields, then call toContentValues.
         */
        public static final class SegmentBuilder {
            public @Nullable jf.c_2 dateAdded;
            public @Nullable jf.b_2 startOffset;
            public @Nullable String segmentTitle;
            public @Nullable String segmentArtist;
            public @Nullable String segmentAlbum;
            public @Nullable Uri segmentArtUri;
            public @Nullable String label;
            public @Nullable Integer year;
            public @Nullable String comments;
            public @Nullable Boolean newRelease;
            public @Nullable Integer archiveId;
            public @Nullable Integer episodeId;
            public @Nullable String showId;
            public @Nullable String showTitle;
            public @Nullable String showSubtitle;
            public @Nullable jf.c_2 datePublished;
            public @Nullable Uri sourceUrl;
            public @Nullable Uri segmentsUrl;
            public @Nullable Uri infoUrl;
            public @Nullable Uri episodeArtUrl;

            @NonNull
            public ContentValues toContentValues() {
                // dateAdded and datePublished are required. Without them no row is built and
                // IllegalStateException is thrown.
                if (this.dateAdded == null || this.datePublished == null) {
                    throw new IllegalStateException();
                }
                SegmentBookmarkColumns.values();
                final ContentValues values = new ContentValues(21);
                values.put(SegmentBookmarkColumns.DATE_ADDED.columnName(), this.dateAdded.G());
                if (this.startOffset != null) {
                    values.put(SegmentBookmarkColumns.START_OFFSET.columnName(), this.startOffset.C());
                }

                // Null fields are left out of the values rather than written as null.
                if (this.segmentTitle != null) {
                    values.put(SegmentBookmarkColumns.SEGMENT_TITLE.columnName(), this.segmentTitle);
                }
                if (this.segmentArtist != null) {
                    values.put(SegmentBookmarkColumns.SEGMENT_ARTIST.columnName(), this.segmentArtist);
                }
                if (this.segmentAlbum != null) {
                    values.put(SegmentBookmarkColumns.SEGMENT_ALBUM.columnName(), this.segmentAlbum);
                }
                if (this.segmentArtUri != null) {
                    // URIs are stored in their string form.
                    values.put(SegmentBookmarkColumns.SEGMENT_ART_URI.columnName(), this.segmentArtUri.toString());
                }
                if (this.label != null) {
                    values.put(SegmentBookmarkColumns.LABEL.columnName(), this.label);
                }
                if (this.year != null) {
                    values.put(SegmentBookmarkColumns.YEAR.columnName(), this.year);
                }
                if (this.comments != null) {
                    values.put(SegmentBookmarkColumns.COMMENTS.columnName(), this.comments);
                }
                if (this.newRelease != null) {
                    values.put(SegmentBookmarkColumns.NEW_RELEASE.columnName(), this.newRelease);
                }

                if (this.archiveId != null) {
                    values.put(SegmentBookmarkColumns.ARCHIVE_ID.columnName(), this.archiveId);
                }
                if (this.episodeId != null) {
                    values.put(SegmentBookmarkColumns.EPISODE_ID.columnName(), this.episodeId);
                }
                if (this.showId != null) {
                    values.put(SegmentBookmarkColumns.SHOW_ID.columnName(), this.showId);
                }
                if (this.showTitle != null) {
                    values.put(SegmentBookmarkColumns.SHOW_TITLE.columnName(), this.showTitle);
                }
                if (this.showSubtitle != null) {
                    values.put(SegmentBookmarkColumns.SHOW_SUBTITLE.columnName(), this.showSubtitle);
                }
                // datePublished is always written, because the check at the top guarantees it is
                // set.
                values.put(SegmentBookmarkColumns.DATE_PUBLISHED.columnName(), this.datePublished.b);
                if (this.segmentsUrl != null) {
                    values.put(SegmentBookmarkColumns.SEGMENTS_URL.columnName(), this.segmentsUrl.toString());
                }
                if (this.infoUrl != null) {
                    values.put(SegmentBookmarkColumns.INFO_URL.columnName(), this.infoUrl.toString());
                }
                if (this.episodeArtUrl != null) {
                    values.put(SegmentBookmarkColumns.EPISODE_ART_URL.columnName(), this.episodeArtUrl.toString());
                }
                if (this.sourceUrl != null) {
                    values.put(SegmentBookmarkColumns.SOURCE_URL.columnName(), this.sourceUrl.toString());
                }
                return values;
            }
        }
    }

    /**
     * Deletes entries by id and by ArchiveShowKey, and follows the same rules as
     * RemoveSegmentsTask through deleteEntryIds and deleteEntries.
     */
    public static final class LoadSegmentsTask extends ContextTask<Object, Void, LoadSegmentsTask.Result> {

        public static final int NO_FLAGS = 0;
        public boolean notifyOnChange = true;

        public LoadSegmentsTask(@NonNull Context context, @Nullable CancellationSignal signal, @Nullable ContentObserver observer) {
            super(context, signal, observer);
        }

        @Nullable
        @Override
        public Result doInBackground(@NonNull Object... params) {
            final Context context = this.context();
            // A missing context or an already cancelled signal ends the task before anything is
            // deleted.
            if (context == null || this.isSignalCanceled()) {
                return null;
            }
            Result totals = null;

            v1.u_2 idStream = v1.u_2.l0(params).q0(Long.class);
            w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
            final long[] ids = x1.b_2.b(new z1.d0_2<>(idStream.b, toLong));
            final ArchiveEpisodeLoader.ArchiveShowKey[] keys = (ArchiveEpisodeLoader.ArchiveShowKey[]) v1.u_2.l0(params)
                    .q0(ArchiveEpisodeLoader.ArchiveShowKey.class)
                    .x0(ArchiveEpisodeLoader.ArchiveShowKey[]::new);

            ContentResolver contentResolver = context.getContentResolver();
            try {
                // Deletions by id run before deletions by key. A failure in either returns null
                // without dispatching, even if earlier deletions already went through.
                Pair<Integer, List<ContentValues>> countAndIdSnapshot = DownloadHelper.deleteEntryIds(contentResolver, this.observer, this.signal, this.notifyOnChange, ids);
                Pair<Integer, List<ContentValues>> countAndUriSnapshot = DownloadHelper.deleteEntries(contentResolver, this.observer, this.signal, this.notifyOnChange, keys);
                int totalCount = countAndIdSnapshot.first + countAndUriSnapshot.first;
                // The snapshot lists the rows deleted by id first, then those deleted by key.
                ContentValues[] totalSnapshot = (ContentValues[]) v1.u_2.l0(new List[]{countAndIdSnapshot.second, countAndUriSnapshot.second})
                        .N(v1.u_2::i0)
                        .x0(ContentValues[]::new);
                totals = new Result(totalCount, totalSnapshot);
            } catch (SQLException | RemoteException | OperationApplicationException | OperationCanceledException e) {
                return totals;
            }

            this.dispatch(totals, 0, 0);
            return totals;
        }

        /**
         * count is the summed count from both delete calls. values holds their concatenated
         * snapshots.
         */
        public static final class Result {
            public final int count;
            public final @NonNull ContentValues[] values;

            private Result(int count, @NonNull ContentValues[] values) {
                this.count = count;
                this.values = values;
            }
        }
    }
}
