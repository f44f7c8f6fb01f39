package app.archive.segments;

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
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import app.feed2.ArchiveEpisodeLoader;
import app.util.AppHelpers;
import app.util2.CursorUtils;
import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import data.provider.EpisodeBookmarkColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;
import data.provider.ShowBookmarkColumns;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import prefs.PreferenceNames;
import tasks.ContextTask;

// Background tasks that insert, update, merge, look up and count episode, show and segment records,
// with their result holders.
@SuppressWarnings("ALL")
public final class DownloadHelper {

    /**
     * Applies a batch for Long or String ids and delivers the resulting count.
     */
    @MainThread
    public static final class CountSnackbarTask<T> extends ContextTask<Object, Void, Integer> {
        public static final int DEFAULT_RES = 0;

        public CountSnackbarTask(
                @NonNull final Context context,
                @Nullable final CancellationSignal signal,
                @Nullable final ContentObserver observer) {
            super(context, signal, null);
        }

        /**
         * Builds a long snackbar announcing how many items were cleared, or returns null if the id
         * type has no message.
         */
        @Nullable
        public static Snackbar makeCountSnackbar(@NonNull final Context context,
                                                 @NonNull final View parent,
                                                 final int count,
                                                 @NonNull final Class<? extends Object> type) {
            int res = DEFAULT_RES;
            // Only Long and String ids have a message. Any other type gets no snackbar, and the
            // method returns null.
            if (Long.class.isAssignableFrom(type)
                    || String.class.isAssignableFrom(type))
                res = R.plurals.snackbar_navigation_history_episodes_cleared;
            if (DEFAULT_RES == res) return null;
            @NonNull final Resources resources = context.getResources();
            // count is both the quantity that selects the plural form and the value that fills it.
            // In English, 3 selects the "other" form and prints 3.
            return Snackbar.make(parent,
                    resources.getQuantityString(res, count,
                            count), Snackbar.LENGTH_LONG);
        }

        @Override
        @WorkerThread
        @SafeVarargs
        @Nullable
        public final Integer doInBackground(@NonNull final Object... ids) {
            // An empty array returns null and delivers no result.
            if (0 == ids.length) return null;
            @Nullable final Context context = getContext();
            if (null == context || isSignalCanceled())
                return null;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            int results;
            // The first id's class picks the path for the whole array. A type other than Long or
            // String throws IllegalArgumentException, which the catch below does not handle.
            final Class<?> type = ids[0].getClass();
            v1.u_2 stream = v1.u_2.l0(ids);
            try {
                if (Long.class.isAssignableFrom(type)) {
                    results = applyBatchCount(resolver, observer, stream.q0(Long.class).w0());
                } else {
                    if (!String.class.isAssignableFrom(type)) {
                        throw new IllegalArgumentException();
                    }
                    results = applyBatchCount(resolver, observer, stream.q0(String.class)
                            .x0(SelectionColumnArrayFactory.INSTANCE));
                }
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                // Provider failures return null without delivering a result.
                return null;
            }
            deliverResultWithCounts(null, results, DEFAULT_RES);
            return Integer.valueOf(results);
        }
    }

    /**
     * Updates records for Long ids and removes records for String ids in one task, returning both
     * batches merged.
     */
    @MainThread
    public static final class ArchiveSegmentMergeTask
            extends ContextTask<Object, Void, ArchiveSegmentMergeTask.MergedResult> {
        public static final int DEFAULT_ID = 0;
        /**
         * Passed to both the update step and the removal step.
         */
        public boolean notifyEnabled = true;

        public ArchiveSegmentMergeTask(
                @NonNull final Context context,
                @Nullable final ContentObserver observer,
                @Nullable final CancellationSignal signal) {
            super(context, signal, observer);
        }

        @Override
        @WorkerThread
        @Nullable
        public MergedResult doInBackground(@NonNull final Object... ids) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isSignalCanceled()) return null;
            // Long arguments are download ids to update and String arguments are archive ids to
            // remove. One call can carry both kinds.
            v1.u_2 longIds = v1.u_2.l0(ids).q0(Long.class);
            w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
            long[] downloadIds = x1.b_2.b(new z1.d0_2<>(longIds.b, toLong));
            @Nullable final String[] archiveIds = (String[]) v1.u_2.l0(ids)
                    .q0(String.class)
                    .x0(StringArrayFactory.INSTANCE);
            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable final CancellationSignal signal = cancellationSignal;
            @NonNull final MergedResult mr;
            try {
                @Nullable final ContentObserver contentObserver = observer;
                // Updates are applied before removals, and the merged arrays keep that order:
                // update entries first, then removal entries.
                @NonNull final Pair<List<ContentValues>, ContentProviderResult[]> updates =
                        queryAndApplyBatchByIds(resolver, contentObserver, signal, notifyEnabled,
                                downloadIds);
                @NonNull final Pair<List<ContentValues>, ContentProviderResult[]> removals =
                        queryAndDeleteByStringIds(resolver, contentObserver, signal, notifyEnabled,
                                archiveIds);
                @NonNull final ContentValues[] values = (ContentValues[]) v1.u_2
                        .l0(new List[]{updates.first, removals.first})
                        .N(v1.u_2::i0)
                        .x0(ContentValuesArrayFactory.INSTANCE);
                @NonNull final ContentProviderResult[] providerResults = (ContentProviderResult[]) v1.u_2
                        .l0(new ContentProviderResult[][]{updates.second, removals.second})
                        .N(v1.u_2::l0)
                        .x0(ResultArrayFactory.INSTANCE);
                mr = new MergedResult(values, providerResults);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException
                    | OperationCanceledException ignored) {
                // Any provider failure or cancellation in either step returns null and delivers
                // nothing.
                return null;
            }
            deliverResultWithCounts(mr,
                    DEFAULT_ID, DEFAULT_ID);
            return mr;
        }

        /**
         * Holds the values and provider results of both batches, with update entries ahead of
         * removal entries.
         */
        public static final class MergedResult {
            public final ContentValues[] values;
            public final ContentProviderResult[] providerResults;

            public MergedResult(ContentValues[] values, ContentProviderResult[] providerResults) {
                this.values = values;
                this.providerResults = providerResults;
            }
        }
    }

    /**
     * Applies a list of episode bookmark values in one batch and delivers the provider results.
     */
    @MainThread
    public static final class ArchiveEpisodeValuesTask extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        public static final int DEFAULT_FLAGS = 0;

        public ArchiveEpisodeValuesTask(@NonNull final Context context,
                                        @Nullable final ContentObserver observer,
                                        @Nullable final CancellationSignal signal) {
            super(context, signal, observer);
        }

        @NonNull
        public static ContentValues buildEpisodeValues(int archiveId, int episodeId,
                                                       @NonNull Uri linkUri, jf.c_2 pubDate,
                                                       @NonNull jf.c_2 bookmarkDate,
                                                       @Nullable String programTitle, @Nullable String djNames,
                                                       @Nullable String description,
                                                       @Nullable Uri infoUri, @Nullable Uri segmentsUri,
                                                       @Nullable String showId,
                                                       @Nullable Uri artUri) {
            // Room for the twelve columns this method can put.
            final ContentValues values = new ContentValues(12);
            values.put(EpisodeBookmarkColumns.ARCHIVE_ID.columnName(), Integer.valueOf(archiveId));
            values.put(EpisodeBookmarkColumns.EPISODE_ID.columnName(), Integer.valueOf(episodeId));
            // linkUri is required; a null one throws on toString.
            values.put(EpisodeBookmarkColumns.LINK_URI.columnName(), linkUri.toString());
            values.put(EpisodeBookmarkColumns.DATE_PUBLISHED.columnName(), Long
                    .valueOf(pubDate.b));
            values.put(EpisodeBookmarkColumns.DATE_ADDED.columnName(), Long
                    .valueOf(bookmarkDate.b));
            // These four are put even when null, so a null here is stored as null.
            values.put(EpisodeBookmarkColumns.SHOW_ID.columnName(), showId);
            values.put(EpisodeBookmarkColumns.PROGRAM_TITLE.columnName(), programTitle);
            values.put(EpisodeBookmarkColumns.DJ_NAMES.columnName(), djNames);
            values.put(EpisodeBookmarkColumns.DESCRIPTION.columnName(), description);
            // A null optional URI leaves its key out of the values instead of putting null, so
            // that column is not written.
            if (null != infoUri)
                values.put(EpisodeBookmarkColumns.INFO_URI.columnName(), infoUri.toString());
            if (null != segmentsUri)
                values.put(EpisodeBookmarkColumns.SEGMENTS_URI.columnName(), segmentsUri.toString());
            if (null != artUri)
                values.put(EpisodeBookmarkColumns.ART_URI.columnName(), artUri.toString());
            return values;
        }

        @NonNull
        public static ContentValues episodeValuesFor(@NonNull final ArchiveEpisodeLoader.Episode e,
                                                     @NonNull final jf.c_2 bookmarkDate,
                                                     @Nullable final String showId,
                                                     @Nullable final Uri artUri) {
            // The episode's djName goes into the DJ_NAMES column.
            return buildEpisodeValues(e.archiveId, e.episodeId,
                    e.linkUri, e.pubDate, bookmarkDate,
                    e.programTitle, e.djName,
                    e.description, e.infoUri, e.segmentsUri, showId, artUri);
        }

        @Override
        @WorkerThread
        @Nullable
        public ContentProviderResult[] doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || (null != cancellationSignal && cancellationSignal.isCanceled()))
                return null;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable final ContentProviderResult[] results;
            try {
                results = applyBatchAndNotify(resolver, observer, Arrays.asList(initialValues));
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                return null;
            }
            deliverResultWithCounts(results, DEFAULT_FLAGS, DEFAULT_FLAGS);
            return results;
        }
    }

    @MainThread
    public static final class EpisodesNotifyTask
            extends ContextTask<ContentValues, Void, EpisodesNotifyTask.NotifyResult> {

        /**
         * Defaults to false. It is set by loadNotificationPref or directly before the task runs.
         */
        public boolean notifyNewEpisodes = false;

        public EpisodesNotifyTask(@NonNull final Context context,
                                  @Nullable final ContentObserver observer,
                                  @Nullable final CancellationSignal signal) {
            super(context, signal, null);
        }

        public EpisodesNotifyTask loadNotificationPref() {
            @Nullable final Context context = getContext();
            // Without a context, or with the preference unset, notifications stay off.
            notifyNewEpisodes = (null != context)
                    ? context.getSharedPreferences(PreferenceNames.sharedPreferencesName(context), Context.MODE_PRIVATE)
                    .getBoolean(context.getString(R.string.preference_notifications_new_episodes_enable_key), false)
                    : false;
            // Returns this so the call can be chained after the constructor.
            return this;
        }

        @Override
        @WorkerThread
        @Nullable
        public NotifyResult doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isSignalCanceled())
                return null;

            @Nullable final BatchResult result;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable final CancellationSignal signal = cancellationSignal;
            try {
                result = applyEpisodeUpdates(resolver, observer, signal, initialValues);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException
                    | OperationCanceledException ignored) {
                return null;
            }
            @Nullable
            final Uri[] uris = (null != result && notifyNewEpisodes) ? result.uris : null;
            // The notification is shown only when the preference is on and the batch produced at
            // least one URI.
            if (null != uris && uris.length > 0)
                showNewEpisodesNotification(context, signal, uris);
            @Nullable
            final NotifyResult batch = (null != result)
                    ? new NotifyResult(result.results, result.uris, initialValues)
                    : null;
            // The result keeps the caller's values array as given, together with the provider
            // results.
            deliverResult(batch);
            return batch;
        }

        public static final class NotifyResult {
            public final ContentProviderResult[] results;
            public final ContentValues[] values;

            public NotifyResult(
                    final ContentProviderResult[] results,
                    final Uri[] uris,
                    final ContentValues[] values) {
                this.results = results;
                this.values = values;
            }
        }
    }

    /**
     * Deletes downloads by id and delivers how many were removed.
     */
    public static final class CountTask extends ContextTask<Long, Void, Integer> {
        public CountTask(@NonNull final Context context, @Nullable final CancellationSignal signal,
                         @Nullable final ContentObserver observer) {
            super(context, signal, observer);
        }

        @Override
        @WorkerThread
        @Nullable
        public Integer doInBackground(@NonNull final Long... ids) {
            v1.u_2 idStream = v1.u_2.l0(ids);
            w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
            x1.c_2 params = idStream.c;
            z1.d0_2 longIterator = new z1.d0_2<>(idStream.b, toLong);
            v1.u_2 boxedStream = new v1.u_2<>(params, new z1.r_2<>(longIterator));
            w1.e0_2 unbox = v1.o_2.e;
            final long[] _ids = x1.b_2.b(new z1.d0_2<>(boxedStream.b, unbox));

            @Nullable final Context context = getContext();
            if (null == context) return null;
            @Nullable final Integer results;
            int res = 0;
            try {
                res = deleteDownloadsByIds(context, observer, cancellationSignal, null, null, _ids);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException
                    | OperationCanceledException ignored) {
            }
            // Every caught failure leaves res at 0, so a failed delete is reported the same way as
            // deleting nothing.
            results = Integer.valueOf(res);
            deliverResult(res);
            return results;
        }
    }

    /**
     * Holds column names for subclasses to use when loading rows by id.
     */
    public static class ArgsTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {
        public static final int DEFAULT_FLAGS = 0;
        public final String[] names;

        public ArgsTask(@NonNull final Context context, @Nullable final CancellationSignal signal, final String[] names) {
            super(context, signal);
            this.names = names;
        }

        @Nullable
        @Override
        @WorkerThread
        protected ArrayList<ContentValues> doInBackground(@NonNull final Long... params) {
            // Subclasses must override this; calling it here throws AbstractMethodError.
            throw new AbstractMethodError();
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public static class CursorQueryTask extends ContextTask<Long, Void, ArrayList<ContentValues>> {
        public static final int DEFAULT_LIMIT = 0;
        /**
         * A null projection returns all columns, and a null sortOrder leaves the provider's
         * default order.
         */
        public String[] projection;
        /**
         * The column the ids are matched against; it defaults to the segment _ID.
         */
        public SegmentColumns idColumn = SegmentColumns._ID;
        public String sortOrder;

        public CursorQueryTask(@NonNull final Context context, @Nullable final CancellationSignal signal) {
            super(context, signal);
        }

        @Override
        @WorkerThread
        @Nullable
        public ArrayList<ContentValues> doInBackground(@NonNull final Long... ids) {
            @Nullable final Context context = getContext();
            if (null == context) return null;

            v1.u_2 idStream = v1.u_2.l0(ids).z0();
            w1.e0_2 toLong = (w1.e0_2<Long>) Long::longValue;
            final long[] idArray = x1.b_2.b(new z1.d0_2<>(idStream.b, toLong));

            // One "?" placeholder per id.
            @Nullable final String selection;
            // With no ids the selection stays null, so the query is not filtered by id at all.
            if (0 == idArray.length) {
                selection = null;
            } else {
                PlaceholderFactory placeholder = PlaceholderFactory.INSTANCE;
                z1.x_2 placeholders = new z1.x_2<>(placeholder);
                long count = idArray.length;
                if (count < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                // For ids {4, 9} this builds "<qualified id column> IN (?, ?)" with selectionArgs
                // {"4", "9"}. The ids travel as bound arguments and never as SQL text.
                selection = String.format("%s IN (%s)",
                        idColumn.qualifiedName(),
                        TextUtils.join(", ",
                                (count == 0L ? v1.u_2.x() : new v1.u_2(null, new z1.z_2<>(placeholders, count)))
                                        .w0()));
            }

            @Nullable final String[] selectionArgs;
            if (0 == idArray.length) {
                selectionArgs = null;
            } else {
                v1.o_2 longStream = v1.o_2.B(idArray);
                w1.u_2 asString = String::valueOf;
                z1.n_2 stringIterator = new z1.n_2<>(longStream.b, asString);
                ArrayList<Object> collected = new ArrayList<>();
                while (stringIterator.hasNext()) {
                    collected.add(stringIterator.next());
                }
                int size = collected.size();
                // 2147483639 is Integer.MAX_VALUE - 8, the largest size this guard accepts before
                // the strings are copied into an array.
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError error) {
                    Object[] fallback = (Object[]) u1.a.D(template, size);
                    System.arraycopy(template, 0, fallback, 0, Math.min(size, 0));
                    template = fallback;
                }
                Object[] copied = collected.toArray(template);
                selectionArgs = new String[size];
                System.arraycopy(copied, 0, selectionArgs, 0, size);
            }

            @NonNull final ContentResolver resolver = context.getContentResolver();
            @Nullable ArrayList<ContentValues> values;
            // The cursor is closed when this block ends, so its rows are copied into ContentValues
            // inside it. A null cursor or a cancelled query returns null and delivers no result.
            try (@Nullable Cursor cursor = resolver.query(ProviderContract.Segments.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder, cancellationSignal)) {
                if (null == cursor) return null;
                values = CursorUtils.toContentValuesList(cursor, null);
            } catch (final OperationCanceledException ignored) {
                return null;
            }

            deliverResultWithCounts(values, DEFAULT_LIMIT, DEFAULT_LIMIT);
            return values;
        }
    }

    /**
     * Loads ids of new episodes; includeAll is passed through to the query.
     */
    public static class IdsFetchTask extends ContextTask<Void, Void, long[]> {
        public boolean includeAll;

        public IdsFetchTask(@NonNull final Context context, @Nullable final CancellationSignal signal) {
            super(context, signal);
        }

        @Override
        @WorkerThread
        @Nullable
        public long[] doInBackground(@Nullable final Void... ignored) {
            @Nullable final Context context = getContext();
            if (null == context) return null;
            @Nullable long[] results;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            try {
                results = queryNewEpisodeIds(resolver, cancellationSignal, includeAll);
            } catch (final OperationCanceledException canceled) {
                // Cancellation returns null and delivers nothing.
                return null;
            }
            deliverResult(results);
            return results;
        }
    }

    /**
     * Applies show bookmark values. When archivedEnabled is set, it first refreshes archived
     * episodes for each show.
     */
    @MainThread
    public static final class ShowValuesTask
            extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        public static final int DEFAULT_COUNT = 0;
        public boolean archivedEnabled = true;

        public ShowValuesTask(@NonNull final Context context,
                              @Nullable final ContentObserver observer,
                              @Nullable final CancellationSignal signal) {
            super(context, signal, observer);
        }

        @NonNull
        public static ContentValues buildShowValues(@NonNull Context context, @Nullable String showId,
                                                    @Nullable String title, @Nullable String sortTitle,
                                                    @Nullable String[] djNames,
                                                    @Nullable String description,
                                                    @Nullable Uri artUri, @Nullable jf.c_2 lastEpisodeDate,
                                                    final boolean subscribed) {
            @Nullable String djLine = null;
            // Without djNames, the DJ_NAMES column is stored as null. Otherwise the names kept by
            // DjNameFilter are joined into one line.
            if (null != djNames) {
                v1.u_2 namesStream = v1.u_2.l0(djNames);
                DjNameFilter filter = DjNameFilter.INSTANCE;
                Iterator iterator = new z1.u_2<>(namesStream.b, filter);
                v1.a collector = v1.g_2.e();
                Object container = ((v1.g_2.g_3) collector).a.get();
                while (iterator.hasNext()) {
                    Object name = iterator.next();
                    ((v1.g_2.g_3) collector).b.a(container, name);
                }
                w1.i_2 finisher = ((v1.g_2.g_3) collector).c;
                djLine = AppHelpers.formatListWithConjunction(context,
                        (Collection) (finisher != null ? finisher.apply(container) : container)).toString();
            }

            final ContentValues values = new ContentValues(8);
            values.put(ShowBookmarkColumns.SHOW_ID.columnName(), showId);
            values.put(ShowBookmarkColumns.TITLE.columnName(), title);
            values.put(ShowBookmarkColumns.SORT_TITLE.columnName(), sortTitle);
            values.put(ShowBookmarkColumns.DJ_NAMES.columnName(), djLine);
            values.put(ShowBookmarkColumns.DESCRIPTION.columnName(), description);
            // Unlike the episode values, a null art URI is stored here as an explicit null.
            values.put(ShowBookmarkColumns.ART_URI.columnName(), Objects.toString(artUri, null));
            // A missing last-episode date is stored as null.
            values.put(ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED
                    .columnName(), lastEpisodeDate != null ? lastEpisodeDate
                    .b : null);
            values.put(ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.columnName(), subscribed);
            return values;
        }

        @Override
        @WorkerThread
        @Nullable
        public ContentProviderResult[] doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isSignalCanceled()) return null;
            @NonNull ContentValues[] updateValues = initialValues;
            // When archivedEnabled is false, the caller's values are applied unchanged.
            if (archivedEnabled) {
                @NonNull final String colName = ShowBookmarkColumns.LAST_EPISODE_DATE_PUBLISHED.columnName();
                @NonNull final String idName = ShowBookmarkColumns.SHOW_ID.columnName();
                // The stale limit comes from the integer resource
                // max_stale_response_archived_episodes_show and is handed to every per-show
                // insert.
                @NonNull final jf.b_2 staleDur = jf.b_2.q(
                        context.getResources().getInteger(R.integer.max_stale_response_archived_episodes_show));

                // The batch below is applied to copies of the given values.
                v1.u_2 initialStream = v1.u_2.l0(initialValues);
                // Copies are made with the ContentValues copy constructor, so changes made while
                // inserting episodes do not reach the caller's array.
                w1.i_2 copier = (w1.i_2<ContentValues, ContentValues>) ContentValues::new;
                z1.a0_2 copyIterator = new z1.a0_2<>(initialStream.b, copier);
                ArrayList<Object> copies = new ArrayList<>();
                while (copyIterator.hasNext()) {
                    copies.add(copyIterator.next());
                }
                int size = copies.size();
                if (size >= 2147483639L) {
                    throw new IllegalArgumentException("Stream size exceeds max array size");
                }
                Object[] template = new Object[0];
                try {
                    template = Arrays.copyOf(template, size);
                } catch (NoSuchMethodError error) {
                    Object[] fallback = (Object[]) u1.a.D(template, size);
                    System.arraycopy(template, 0, fallback, 0, Math.min(size, 0));
                    template = fallback;
                }
                Object[] copied = copies.toArray(template);
                updateValues = new ContentValues[size];
                System.arraycopy(copied, 0, updateValues, 0, size);

                // This per-show pass runs before the batch, so anything it writes into the copies
                // is part of what gets applied. A cancellation here returns null and applies
                // nothing.
                try {
                    v1.u_2 updateStream = v1.u_2.l0(updateValues);
                    ColumnFilter columnFilter = new ColumnFilter(colName);
                    z1.u_2 filtered = new z1.u_2<>(updateStream.b, columnFilter);
                    EpisodeInserter inserter = new EpisodeInserter(this, idName, context, staleDur);
                    while (filtered.hasNext()) {
                        inserter.a(filtered.next());
                    }
                } catch (final OperationCanceledException ignored) {
                    return null;
                }
            }
            @Nullable final ContentProviderResult[] results;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            try {
                results = applyBatchAndNotifyResults(resolver, observer, Arrays.asList(updateValues));
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                return null;
            }
            deliverResultWithCounts(results, DEFAULT_COUNT, DEFAULT_COUNT);
            return results;
        }
    }

    /**
     * Results of an episode batch, together with the URIs that EpisodesNotifyTask uses for the
     * new-episode notification.
     */
    public static final class BatchResult {
        public final ContentProviderResult[] results;
        public final Uri[] uris;

        public BatchResult(final ContentProviderResult[] results, final Uri[] uris) {
            this.results = results;
            this.uris = uris;
        }
    }

    /**
     * Inserts the given values as one batch and delivers the provider results. It returns null on
     * failure or when already canceled.
     */
    @MainThread
    public static final class BatchTask extends ContextTask<ContentValues, Void, ContentProviderResult[]> {
        public BatchTask(@NonNull final Context context,
                         @Nullable final CancellationSignal signal,
                         @Nullable final ContentObserver observer) {
            super(context, signal, null);
        }

        @Override
        @WorkerThread
        @Nullable
        public ContentProviderResult[] doInBackground(@NonNull final ContentValues... initialValues) {
            @Nullable final Context context = getContext();
            if (null == context
                    || isSignalCanceled()) return null;

            @Nullable ContentProviderResult[] insertResults;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            try {
                insertResults = insertBatch(resolver, observer, initialValues);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
                return null;
            }
            deliverResult(insertResults);
            return insertResults;
        }
    }

    /**
     * Applies values as a batch for one archive id and set of flags, and delivers the resulting
     * URIs.
     */
    public static final class InsertUrisTask extends ContextTask<ContentValues, Void, Uri[]> {
        public static final int DEFAULT_KIND = 0;
        public final long archiveId;
        public final int flags;

        public InsertUrisTask(@NonNull final Context context,
                              @Nullable final ContentObserver observer, final long archiveId, final int flags) {
            // No cancellation signal is passed, so this task has none to check.
            super(context, null, null);
            this.archiveId = archiveId;
            this.flags = flags;
        }

        @Override
        public final Uri[] doInBackground(@NonNull final ContentValues... valuesList) {
            @Nullable final Context context = getContext();
            if (null == context) return null;
            @NonNull final ContentResolver resolver = context.getContentResolver();
            Uri[] results = null;
            try {
                // A failure leaves results null, and that null is still delivered.
                results = applyBatchWithIds(resolver, observer, archiveId, flags, valuesList);
            } catch (final SQLException
                    | RemoteException
                    | OperationApplicationException ignored) {
            }
            deliverResult(results);
            return results;
        }
    }
}
