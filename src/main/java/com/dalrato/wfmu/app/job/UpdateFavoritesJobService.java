/*
 * Runs as a scheduled job that compares the user's show bookmarks against archive programs and
 * episodes loaded over the network. It adds matching new episodes to each bookmark's enqueue
 * playlist, updates the show records, and can post a notification. The resulting playlist entry
 * IDs then go to a download task, or the job is finished directly. onStartJob throttles runs using
 * the static lastRun and starts FavoritesUpdateTask with the service's cancellationSignal.
 * onStopJob cancels that same signal. In the background, computeDownloads calls
 * collectNewEpisodeUris before applyEpisodeUpdates, and onPostExecute acts on the Result.
 */
package com.dalrato.wfmu.app.job;

import task.ContextTask;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import download.DownloadHelper;

import app.archive.segments.ProviderBatchOps;

import app.favorites.ArrayKeyAccessor;
import app.favorites.InSetPredicate;
import app.favorites.LongArrayFactory;
import app.favorites.NameEqualsPredicate;
import app.favorites.NegateDateFunction;
import app.favorites.NonNullFieldPredicate;
import app.favorites.NonNullNamePredicate;
import app.favorites.ShowDateArgsFactory;
import app.favorites.ShowLookupConsumer;
import app.favorites.ShowValuesFactory;
import app.favorites.StringArrayFactory;
import app.favorites.UnpublishedEpisodesWhereClause;
import app.favorites.ValidIdPredicate;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ArchiveProgramsLoader;
import app.feed2.ScheduleLoader;

import app.media.AbstractPlaylistFragment;

import androidx.preference.PreferenceManager;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.ShowBookmarkColumns;

import app.util2.CursorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import com.einzelcode.woofmoo.R;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjSorted;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class UpdateFavoritesJobService extends JobService {

    public static final String TAG = UpdateFavoritesJobService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // lastRun is static, so the throttle applies across every instance of this service in the
        // same process. It is null until the first run in that process.
        Instant now = Instant.now(), then = lastRun;
        if (then != null) {
            Duration duration = Duration.between(then, now);
            // If runs start 8 minutes apart, 8 is below the 10-minute MIN_INTERVAL, so this start
            // returns false. That tells the scheduler no work is pending, and nothing is done.
            if (duration.compareTo(MIN_INTERVAL) < 0) {
                String.format("onStartJob(): duration between then and now is less than limit (%s)", MIN_INTERVAL);
                return false;
            }
        }

        // The timestamp is recorded before the task starts, so a second start inside the window is
        // skipped even if this run ends without a result.
        lastRun = now;

        // The task shares this service's cancellationSignal, which is how onStopJob reaches the
        // queries and batch operations already running in the background.
        new FavoritesUpdateTask(this, cancellationSignal).execute(params);

        // Returning true tells the scheduler the work continues asynchronously; the job is
        // finished later from onPostExecute or handed to the download task.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true here asks the scheduler to reschedule the stopped job.
        cancellationSignal.cancel();
        return true;
    }

    /**
     * The signal is created once per service instance and is never reset, so after a cancel it
     * stays canceled for that instance.
     */
    public final CancellationSignal cancellationSignal = new CancellationSignal();

    /**
     * The date/time when the job service was last run.
     */
    public static Instant lastRun;

    // Minimum time between two runs of the job
    public static final Duration MIN_INTERVAL = Duration.ofMinutes(10L);

    /**
     * The background half of the job takes the JobParameters as input and yields a Result for
     * onPostExecute on completion.
     */
    public static final class FavoritesUpdateTask
            extends ContextTask<JobParameters, Void, FavoritesUpdateTask.Result> {

        public static final int TASK_VERSION = 0;

        /**
         * The service is passed as the task's context; onPostExecute later casts the context back
         * to JobService to call jobFinished.
         */
        public FavoritesUpdateTask(JobService context, CancellationSignal cancellationSignal) {
            super(context, cancellationSignal);
        }

        @Nullable
        @Override
        public Result doInBackground(@NonNull JobParameters... params) {
            // A missing context, like a cancellation, yields a null result, and onPostExecute then
            // returns without acting.
            Context ctx = getContext();
            if (ctx == null)
                return null;

            // Only the first JobParameters is used.
            final JobParameters jobParameters = params[0];

            try {
                Pair<long[], Boolean> r = computeDownloads(ctx, jobParameters);
                long[] playlistEntryIds = r.first;
                boolean enqueued = r.second;

                // wantsReschedule is always false here, and playlistEntryIds may be null when
                // nothing was enqueued.
                return new Result(jobParameters, false, playlistEntryIds);

            } catch (OperationCanceledException ignored) {
                return null;
            }
        }

        @WorkerThread
        @NonNull
        public final Pair<long[], Boolean> computeDownloads(@NonNull Context context, @NonNull JobParameters jobParameters) {
            ContentResolver resolver = context.getContentResolver();

            Set<String> subscribedShows;
            {
                final ShowBookmarkColumns showId_ = ShowBookmarkColumns.SHOW_ID;
                String[] projection = (String[]) Stream.of(new ObjMap(Stream.of(showId_).iterator(),
                        (Function<ShowBookmarkColumns, String>) ShowBookmarkColumns::qualifiedName))
                        .toArray(StringArrayFactory.INSTANCE);
                // Reads the show id of every bookmark row, passing the shared signal so a stop can
                // abort the query.
                try (Cursor cursor = resolver.query(ProviderContract.ShowBookmarks.CONTENT_URI, projection, null, null, null, cancellationSignal)) {
                    if (cursor == null) {
                        // A null cursor leaves the set null; Stream.ofNullable below turns that
                        // into an empty set, which ends the run early.
                        subscribedShows = null;
                    } else if (!cursor.moveToFirst()) {
                        subscribedShows = Collections.emptySet();
                    } else {
                        final int indexShowId = cursor.getColumnIndexOrThrow(showId_.columnName());

                        // The ArraySet is sized to the row count; duplicate show ids collapse into
                        // one entry.
                        subscribedShows = new ArraySet<>(cursor.getCount());
                        do {
                            subscribedShows.add(cursor.getString(indexShowId));
                        } while (cursor.moveToNext());
                    }
                }
            }

            // Collect the subscribed shows in upper case
            Collector toSet = (Collector) Collectors.toSet();
            Object upperCaseShows = toSet.supplier().get();
            // The collector's supplier, accumulator and finisher are driven by hand, and a null
            // finisher means the container is already the result.
            ObjMap upperCaseIterator = new ObjMap(Stream.ofNullable(subscribedShows).iterator(),
                    (Function<String, String>) String::toUpperCase);
            while (upperCaseIterator.hasNext()) {
                toSet.accumulator().accept(upperCaseShows, upperCaseIterator.next());
            }
            Function toSetFinisher = toSet.finisher();
            subscribedShows = (Set<String>) (toSetFinisher != null ? toSetFinisher.apply(upperCaseShows) : upperCaseShows);

            // Covers both a null cursor and a bookmark table with no rows.
            if (subscribedShows.isEmpty()) {
                return Pair.create(null, false);
            }

            @Nullable
            Network network = null;
            // JobParameters.getNetwork exists only from API 28; on older releases the loaders keep
            // their default network.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                network = jobParameters.getNetwork();
            }

            // First grab the list of archive programs, filtered down by ones that we are subscribed to...
            List allArchiveShows;
            {
                ArchiveProgramsLoader loader = new ArchiveProgramsLoader(context);
                if (network != null) {
                    loader.network = network;
                }
                // The resource value is in milliseconds; for example 3600000 becomes maxStale of
                // 3600 seconds, while 0 leaves the loader's stale cache control unset.
                Duration maxStale = Duration.ofMillis(context.getResources()
                        .getInteger(R.integer.job_update_bookmarks_max_stale_response_archived_shows));
                if (!maxStale.isZero()) {
                    CacheControl.Builder cacheControlBuilder = new CacheControl.Builder();
                    cacheControlBuilder.maxStale((int) maxStale.getSeconds(), TimeUnit.SECONDS);
                    loader.staleCacheControl = cacheControlBuilder.build();
                }

                allArchiveShows = (List) loader.loadInBackground();
                throwIfCanceled();

                if (allArchiveShows == null || allArchiveShows.isEmpty()) {
                    return Pair.create(null, false);
                }
            }

            Collector toList = (Collector) Collectors.toList();
            Object subscribedContainer = toList.supplier().get();
            // Keeps only the archive programs accepted by InSetPredicate over the upper-cased
            // subscription set.
            ObjFilter subscribedIterator = new ObjFilter(new LazyIterator(allArchiveShows), new InSetPredicate(subscribedShows));
            while (subscribedIterator.hasNext()) {
                toList.accumulator().accept(subscribedContainer, subscribedIterator.next());
            }
            Function toListFinisher = toList.finisher();
            final Collection subscribedArchiveShows =
                    (List) (toListFinisher != null ? toListFinisher.apply(subscribedContainer) : subscribedContainer);

            // Fetch the archive episodes for the shows and populate our collection of new episodes...
            List allEpisodes;
            {
                ArchiveEpisodeLoader archiveEpisodeLoader = new ArchiveEpisodeLoader(context);
                if (network != null) {
                    archiveEpisodeLoader.network = network;
                }
                // FORCE_NETWORK makes OkHttp skip the cache, so episodes are always fetched fresh,
                // unlike the program list, which may accept a stale response.
                archiveEpisodeLoader.freshCacheControl = CacheControl.FORCE_NETWORK;

                allEpisodes = (List) archiveEpisodeLoader.loadInBackground();
                throwIfCanceled();

                if (allEpisodes == null || allEpisodes.isEmpty()) {
                    return Pair.create(null, false);
                }
            }

            // Now sort our episodes...
            Collector toSortedList = (Collector) Collectors.toList();
            Object sortedContainer = toSortedList.supplier().get();
            // Sorts all episodes in ascending order of the key produced by NegateDateFunction
            // before shows are matched against them.
            Iterator sortedIterator = new ObjSorted(new LazyIterator(allEpisodes),
                    new ComparatorCompat(ComparatorCompat.comparing(NegateDateFunction.INSTANCE)));
            while (sortedIterator.hasNext()) {
                toSortedList.accumulator().accept(sortedContainer, sortedIterator.next());
            }
            Function sortedFinisher = toSortedList.finisher();
            List allEpisodesSorted = (List) (sortedFinisher != null ? sortedFinisher.apply(sortedContainer) : sortedContainer);

            // Sized for one entry per subscribed archive show.
            ArrayMap<ScheduleLoader.Show, ArchiveEpisodeLoader.Episode> newEps = new ArrayMap<>(subscribedArchiveShows.size());
            ObjFilter namedShows = new ObjFilter(new LazyIterator(subscribedArchiveShows), NonNullNamePredicate.INSTANCE);
            // Shows with a null name are skipped; for each remaining show, ShowLookupConsumer
            // searches the sorted episodes, tests them with NonNullFieldPredicate, and writes
            // matches into newEps.
            ShowLookupConsumer showLookup = new ShowLookupConsumer(allEpisodesSorted, NonNullFieldPredicate.INSTANCE, newEps);
            while (namedShows.hasNext()) {
                showLookup.accept(namedShows.next());
            }

            // No subscribed show matched an episode, so there is nothing to enqueue or update.
            if (newEps.isEmpty()) {
                return Pair.create(null, false);
            }

            long[] playlistEntryIds;
            Uri[] uris;
            try {
                // New episodes are first inserted into playlists, and their row URIs give the
                // entry IDs to download. Only after that are the show records updated.
                Uri[] newEpisodeUris = collectNewEpisodeUris(context, newEps);

                // ContentUris.parseId reads the numeric last path segment of each URI, and
                // ValidIdPredicate drops unusable IDs. A null URI array becomes an empty ID array.
                playlistEntryIds = AbstractPlaylistFragment.EntryIdsTask.queryEntryIds(context, cancellationSignal,
                        Stream.ofNullable(newEpisodeUris)
                                .mapToLong(ContentUris::parseId)
                                .filter(ValidIdPredicate.INSTANCE)
                                .toArray());

                uris = applyEpisodeUpdates(context, newEps);

            } catch (RemoteException | OperationApplicationException | SQLException | OperationCanceledException ignored) {
                return Pair.create(null, false);
            }

            // A notification is shown only when the show updates returned URIs and the user
            // enabled the preference, which defaults to off.
            if (uris != null && uris.length > 0) {
                // Tell the user that there are some new episodes available for them to listen to...
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                if (sp.getBoolean(context.getString(R.string.preference_notifications_new_episodes_enable_key), false))
                    ProviderBatchOps.showNewEpisodesNotification(context, cancellationSignal, uris);
            }

            return Pair.create(playlistEntryIds, false);
        }

        /**
         * Returns an empty array for an empty map and null when the bookmark query yields no
         * cursor; otherwise it returns the URIs of every inserted playlist entry.
         */
        @Nullable
        @WorkerThread
        public final Uri[] collectNewEpisodeUris(@NonNull Context context, ArrayMap<ScheduleLoader.Show, ArchiveEpisodeLoader.Episode> newEps) throws OperationApplicationException, RemoteException {
            if (newEps.isEmpty())
                return new Uri[0];

            {
                final ShowBookmarkColumns showId_ = ShowBookmarkColumns.SHOW_ID;
                final ShowBookmarkColumns enqueuePlaylistId_ = ShowBookmarkColumns.ENQUEUE_PLAYLIST_ID;
                // Reads each matching bookmark's show id together with the playlist that new
                // episodes should be enqueued into.
                String[] projection = (String[]) Stream.of(new ObjMap(Stream.of(showId_, enqueuePlaylistId_).iterator(),
                        (Function<ShowBookmarkColumns, String>) ShowBookmarkColumns::qualifiedName))
                        .toArray(StringArrayFactory.INSTANCE);

                final int episodeCount = newEps.size();

                // One clause per new episode, joined with OR
                final long maxSize = episodeCount;
                if (maxSize < 0L) {
                    throw new IllegalArgumentException("maxSize cannot be negative");
                }
                // Selects bookmarks that want new episodes and have an enqueue playlist, and that
                // match at least one per-episode clause. For example, two episodes give two
                // UnpublishedEpisodesWhereClause clauses joined by CursorUtils.joinWithOperator
                // with OR.
                final String selection = String.format("%1$s != 0 AND %2$s IS NOT NULL AND (%3$s)",
                        ShowBookmarkColumns.SUBSCRIBED_NEW_EPISODES.qualifiedName(),
                        enqueuePlaylistId_.qualifiedName(),
                        CursorUtils.joinWithOperator("OR", (String[]) (maxSize == 0L
                                ? Stream.empty()
                                : Stream.generate(UnpublishedEpisodesWhereClause.INSTANCE).limit(maxSize))
                                .toArray(StringArrayFactory.INSTANCE)));

                // For each index 0 to n-1, ShowDateArgsFactory produces a String[] and these are
                // flattened in order. The arguments for clause i must therefore line up with that
                // clause's placeholders, because SQL binds them by position.
                final String[] selectionArgs = (String[]) Stream.of(new ObjFlatMap(
                        new IntMapToObj(IntStream.range(0, episodeCount).iterator(), new ShowDateArgsFactory(newEps)),
                        (Function<String[], Stream>) Stream::of))
                        .toArray(StringArrayFactory.INSTANCE);

                // Playlist id -> values of the episodes to enqueue in that playlist
                ArrayMap<Long, ArrayList<ContentValues>> r = new ArrayMap<>(episodeCount);

                ContentResolver resolver = context.getContentResolver();
                try (Cursor cursor = resolver.query(ProviderContract.ShowBookmarks.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        cancellationSignal)) {
                    // A null cursor yields null, which the caller treats as no new URIs.
                    if (cursor == null) return null;

                    final int indexShowId = cursor.getColumnIndexOrThrow(showId_.columnName());
                    final int indexPlaylistId = cursor.getColumnIndexOrThrow(enqueuePlaylistId_.columnName());

                    while (cursor.moveToNext()) {
                        final String showName = cursor.getString(indexShowId);
                        final long playlistId = cursor.getLong(indexPlaylistId);

                        // Walks newEps by index and takes the first show key whose name equals
                        // this bookmark's show id.
                        ObjFilter matchingShows = new ObjFilter(
                                new IntMapToObj(IntStream.range(0, episodeCount).iterator(), new ArrayKeyAccessor(newEps)),
                                new NameEqualsPredicate(showName));
                        Optional showKey = matchingShows.hasNext() ? Optional.of(matchingShows.next()) : Optional.empty();
                        // orElseThrow throws NoSuchElementException when no key matches or the key
                        // maps to a null episode.
                        ArchiveEpisodeLoader.Episode eps = (ArchiveEpisodeLoader.Episode)
                                (!showKey.isPresent() ? Optional.empty() : Optional.ofNullable(newEps.get(showKey.orElse(null)))).orElseThrow();

                        // Skip any episodes we would just be re-enqueuing (nothing would change)
                        try (Cursor u = resolver.query(ProviderContract.PlaylistEntries.CONTENT_URI,
                                new String[]{"1"},

                                String.format("%s = ? AND %s = ? AND %s = ?",
                                        PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(),
                                        PlaylistEntryColumns.ARCHIVE_ID.qualifiedName(),
                                        PlaylistEntryColumns.EPISODE_ID.qualifiedName()),

                                new String[]{ String.valueOf(playlistId), String.valueOf(eps.archiveId), String.valueOf(eps.episodeId) },

                                null,
                                cancellationSignal)) {
                            // A null cursor is also skipped; a count above zero means this
                            // playlist already holds the same archive and episode IDs.
                            if (u == null || u.getCount() > 0)
                                continue;
                        }

                        // Groups the episode rows by playlist id so each playlist is written in a
                        // single batch.
                        ArrayList<ContentValues> l = r.get(playlistId);
                        if (l == null) r.put(playlistId, (l = new ArrayList<>()));

                        // Builds the row values from the episode and the bookmark's show name,
                        // passing null for the two remaining arguments.
                        l.add(ProviderBatchOps.buildEpisodeValues(eps, showName, null, null));
                    }
                }


                ArrayList<Uri> contentRows = new ArrayList<>(episodeCount);
                // Runs one batch per playlist in map order and concatenates the returned URIs, so
                // the result order follows the playlist grouping rather than the episode order.
                for (int i = 0, k = r.size(); i < k; ++i) {
                    contentRows.addAll(Arrays.asList(ProviderBatchOps.applyBatchWithIds(resolver, this.observer,
                            r.keyAt(i), -1, r.valueAt(i).toArray(new ContentValues[0]))));
                }

                return contentRows.toArray(new Uri[0]);
            }
        }

        @Nullable
        @WorkerThread
        public final Uri[] applyEpisodeUpdates(@NonNull Context context, ArrayMap<ScheduleLoader.Show, ArchiveEpisodeLoader.Episode> newEpisodes) throws OperationApplicationException, RemoteException {
            // Builds one ContentValues per newEpisodes entry, by index, through ShowValuesFactory.
            ContentValues[] showValues = (ContentValues[]) Stream.of(new IntMapToObj(IntStream.range(0, newEpisodes.size()).iterator(), new ShowValuesFactory(newEpisodes)))
                    .toArray(ContentValues[]::new);

            ProviderBatchOps.BatchResult p = ProviderBatchOps.applyEpisodeUpdates(context.getContentResolver(), this.observer, cancellationSignal, showValues);
            // A null batch result yields null, which computeDownloads treats as no notification.
            return p == null ? null : p.uris;
        }

        @Override
        public void onPostExecute(Result result) {
            super.onPostExecute(result);

            Context context = getContext();
            // A null result, a lost context or a cancelled task stops here without touching the
            // job.
            if (result == null || context == null || isCanceled())
                return;

            final JobParameters jobParams = result.jobParameters;
            final boolean wantsReschedule = result.wantsReschedule;
            final long[] playlistEntryIds = result.autoDownloadPlaylistEntryIds;

            // With IDs to download, the job parameters and reschedule flag are handed to the
            // download task instead of finishing the job here.
            if (playlistEntryIds != null && playlistEntryIds.length != 0) {
                DownloadHelper.EnqueueDownloadsTask downloadsTask = new DownloadHelper.EnqueueDownloadsTask(context, cancellationSignal);
                downloadsTask.jobParameters = jobParams;
                downloadsTask.wantsReschedule = wantsReschedule;
                // The IDs are boxed from long[] into Long[] because the task's execute takes Long
                // varargs.
                downloadsTask.execute((Long[]) LongStream.of(result.autoDownloadPlaylistEntryIds).boxed().toArray(LongArrayFactory.INSTANCE));
            } else {
                ((JobService) context).jobFinished(jobParams, wantsReschedule);
            }
        }

        /**
         * Carries the job to finish, whether to reschedule it, and the playlist entry IDs to
         * auto-download, which may be null.
         */
        public static final class Result {
            @NonNull public final JobParameters jobParameters;
            public final boolean wantsReschedule;
            public final long[] autoDownloadPlaylistEntryIds;

            public Result(@NonNull JobParameters jobParameters, boolean wantsReschedule, long[] autoDownloadPlaylistEntryIds) {
                this.jobParameters = jobParameters;
                this.wantsReschedule = wantsReschedule;
                this.autoDownloadPlaylistEntryIds = autoDownloadPlaylistEntryIds;
            }

            @NonNull
            @Override
            public String toString() {
                // Arrays.toString prints "null" for a null ID array, so this method works on any
                // Result.
                return new StringBuilder()
                        .append("Result{jobParameters=")
                        .append(jobParameters)
                        .append(", wantsReschedule=")
                        .append(wantsReschedule)
                        .append(", autoDownloadPlaylistEntryIds=")
                        .append(Arrays.toString(autoDownloadPlaylistEntryIds))
                        .append('}')
                        .toString();
            }
        }
    }
}
