/*
 * Turns media-session prepare and play requests into a rebuilt playback queue in the app's content
 * provider, and reports where playback should start. Prepare, prepare-from-URI, media-id and the
 * two custom URI-array commands all end in an InsertTask; a search first goes through a
 * PrepareTask, which resolves the query to queue items on a background thread. InsertTask either
 * replaces playlist 0 with the given items in one delete-then-insert batch, or resolves a single
 * recognised provider URI to an existing entry and its stored position. It then delivers a
 * SegmentTiming through the Handler. The tasks share the callback's Handler, its
 * CancellationSignal and a weakly held Context.
 */
package app.episode;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.OperationCanceledException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Pair;

import app.archive.segments.PlaylistInsertMapper;
import app.archive.segments.ProviderBatchOps;
import app.archive.segments.ResultUriExtractor;
import app.constants.IntentKeys;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.session.SessionConnector;
import task.ContextTask;
import app.util2.CursorUtils;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentBookmarkColumns;
import data.provider.SegmentColumns;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import com.annimon.stream.Collectors;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.function.Function;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.function.LongFunction;
import com.annimon.stream.operator.LongMapToObj;
import com.annimon.stream.LongStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjGenerate;
import com.annimon.stream.operator.ObjLimit;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.google.android.exoplayer2.Player;

/**
 * Holds no queue state of its own: each request builds a fresh task from the weak Context, the
 * Handler and the CancellationSignal given to the constructor.
 */
public final class MediaPlaybackCallback implements SessionConnector.PlaybackPreparer {
    public static final String TAG = "MediaPlaybackCallback";

    /** Position to start playback from, in the extras of a queued item. */
    public static final String STREAM_POSITION_KEY = buildKey("STREAM_POSITION");

    /**
     * Extras keys for queue item metadata, each made by buildKey from the intent prefix and the
     * mapped name, joined with dots.
     */
    public static final String TITLE_KEY = buildKey("TITLE");
    public static final String SUBTITLE_KEY = buildKey("SUBTITLE");
    public static final String DESCRIPTION_KEY = buildKey("DESCRIPTION");
    public static final String DATE_PUBLISHED_KEY = buildKey("DATE_PUBLISHED");
    public static final String ARCHIVE_ID_KEY = buildKey("ARCHIVE_ID");
    public static final String EPISODE_ID_KEY = buildKey("EPISODE_ID");
    public static final String SHOW_ID_KEY = buildKey("SHOW_ID");
    public static final String SEGMENTS_URI_KEY = buildKey("SEGMENTS_URI");
    public static final String INFO_URI_KEY = buildKey("INFO_URI");

    /**
     * Both custom commands read a QueueItem array stored under POSITION_OFFSET_EXTRA and run the
     * same insert; they differ only in the play-when-ready flag set on the player.
     */
    public static final String PREPARE_FROM_URIS_ACTION = buildAction("PREPARE_FROM_URIS");
    public static final String PLAY_FROM_URIS_ACTION = buildAction("PLAY_FROM_URIS");
    /**
     * Returned as is by getCommands, so the session sees both custom commands; the array itself is
     * handed out, not a copy.
     */
    public static final String[] ACTIONS = {MediaPlaybackCallback.PREPARE_FROM_URIS_ACTION,
        MediaPlaybackCallback.PLAY_FROM_URIS_ACTION};
    /** Key of the queued items array passed along with the custom actions. */
    public static final String POSITION_OFFSET_EXTRA;

    /**
     * Held weakly so a pending callback does not keep the Context alive; once it is collected,
     * every entry point returns without starting a task.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Given to each task's setCallback, so results are delivered on this Handler's thread.
     */
    private final Handler handler;
    /**
     * Shared by every task started here, so cancelling it stops queries and batch work in all
     * running tasks at once.
     */
    private final CancellationSignal signal;

    static {
        // Unlike buildAction and buildKey, this key has the three fixed parts prefix, COMMAND and
        // PARAM, followed by POSITION_OFFSET passed through TitleUpperCaseMapper, all joined with
        // dots.
        final Stream prefix = Stream.of(new String[]{IntentKeys.PREFIX, "COMMAND", "PARAM"});
        final Stream params = Stream.of(new String[]{"POSITION_OFFSET"});
        POSITION_OFFSET_EXTRA = TextUtils.join(".", Stream.concat(prefix, Stream.of(
            new ObjMap<String, String>(params.iterator(), TitleUpperCaseMapper.INSTANCE))).toArray(StringArrayFactorySeven.INSTANCE));
    }

    /**
     * Only a weak reference to the Context is kept; the handler and signal are stored as given and
     * reused for every task.
     */
    public MediaPlaybackCallback(Context context, Handler handler, CancellationSignal signal) {
        contextRef = new WeakReference<>(context);
        this.handler = handler;
        this.signal = signal;
    }

    /**
     * Joins IntentKeys.PREFIX, "COMMAND" and each parameter after UpperCaseMapperB with dots; for
     * example, buildAction("PLAY_FROM_URIS") gives the prefix, then ".COMMAND.", then the mapped
     * name. With no parameters the result is just prefix.COMMAND.
     */
    public static String buildAction(String... params) {
        final Stream prefix = Stream.of(new String[]{IntentKeys.PREFIX, "COMMAND"});
        final Stream parts = Stream.of(params);
        return TextUtils.join(".", Stream.concat(prefix, Stream.of(
            new ObjMap<String, String>(parts.iterator(), UpperCaseMapperB.INSTANCE))).toArray(StringArrayFactoryEight.INSTANCE));
    }

    /**
     * Same joining as buildAction but without the COMMAND part, so buildKey("TITLE") gives the
     * prefix, a dot and the mapped "TITLE"; several parameters each become one more dot-separated
     * part.
     */
    public static String buildKey(String... params) {
        final Stream prefix = Stream.of(new String[]{IntentKeys.PREFIX});
        final Stream parts = Stream.of(params);
        return TextUtils.join(".", Stream.concat(prefix, Stream.of(
            new ObjMap<String, String>(parts.iterator(), UpperCaseMapperH.INSTANCE))).toArray(String[]::new));
    }

    @Override // SessionConnector.PlaybackPreparer
    public void onPrepare() {
        // A bare prepare is treated as preparing the playlists content URI with no extras, so
        // InsertTask resolves it through its URI-type switch rather than inserting anything.
        onPrepareFromUri(ProviderContract.Playlists.CONTENT_URI, null);
    }

    @Override // SessionConnector.PlaybackPreparer
    public void onPrepareFromUri(Uri uri, Bundle extras) {
        // A null URI is dropped without any task or result; any other URI becomes a single queue
        // item carrying the caller's extras.
        if (uri != null)
            runTask(new InsertTask.QueueItem(uri, extras));
    }

    /**
     * Any action other than the two custom commands is ignored, as is a command with null extras
     * or with an array that holds no QueueItem.
     */
    @Override // SessionConnector.CommandReceiver
    public void onCommand(Player player, String action, Bundle extras, ResultReceiver cb) {
        if (PREPARE_FROM_URIS_ACTION.equals(action)) {
            if (extras != null) {
                // The class loader must be set before reading the array, or the Bundle could not
                // rebuild QueueItem objects from their parcelled form.
                extras.setClassLoader(InsertTask.QueueItem.class.getClassLoader());
                // ofNullable turns a missing array into an empty stream, and select keeps only
                // QueueItem instances, so stray Parcelables in the array are dropped.
                final InsertTask.QueueItem[] items = (InsertTask.QueueItem[])
                    Stream.ofNullable(extras.getParcelableArray(POSITION_OFFSET_EXTRA))
                        .select(InsertTask.QueueItem.class).toArray(InsertTask.QueueItem[]::new);
                // With no usable items the player is left untouched; it is only stopped when a new
                // queue is actually about to be written.
                if (items.length != 0) {
                    // The player is stopped and its play-when-ready flag set on the calling
                    // thread, before the background insert starts; false here only prepares the
                    // new queue.
                    player.stop();
                    player.setPlayWhenReady(false);
                    runTask(items);
                }
            }
        } else if (PLAY_FROM_URIS_ACTION.equals(action)) {
            if (extras != null) {
                extras.setClassLoader(InsertTask.QueueItem.class.getClassLoader());
                final InsertTask.QueueItem[] items = (InsertTask.QueueItem[])
                    Stream.ofNullable(extras.getParcelableArray(POSITION_OFFSET_EXTRA))
                        .select(InsertTask.QueueItem.class).toArray(InsertTask.QueueItem[]::new);
                if (items.length != 0) {
                    player.stop();
                    // True here is the only difference from the prepare command, so the queue
                    // starts playing once it is ready.
                    player.setPlayWhenReady(true);
                    runTask(items);
                }
            }
        }
    }

    @Override // SessionConnector.CommandReceiver
    public String[] getCommands() {
        return ACTIONS;
    }

    @Override // SessionConnector.PlaybackPreparer
    public void onPrepareFromSearch(String query, Bundle extras) {
        // Without a live Context no task can query the provider, so the search is dropped without
        // a result.
        Context context = contextRef.get();
        if (context == null)
            return;
        // The search text travels as the request's mediaId; resolving it to queue items happens in
        // PrepareTask.doInBackground off the main thread.
        final PrepareTask task = new PrepareTask(context, signal);
        // This Handler and the value 3 are read back in PrepareTask.onPostExecute and passed on
        // unchanged to the InsertTask it chains.
        task.setCallback(handler, 3);
        task.execute(new PrepareTask.PrepareRequest[]{new PrepareTask.PrepareRequest(query, extras)});
    }

    /**
     * Starts the insert for the given items and returns the task so callers can track it; returns
     * null, with no work done, once the Context has been collected.
     */
    public final InsertTask runTask(InsertTask.QueueItem... items) {
        Context context = contextRef.get();
        if (context == null)
            return null;
        // No ContentObserver is passed, so the notifyChange calls in applyOperations name no
        // observer to exclude.
        final InsertTask task = new InsertTask(context, null, signal);
        task.setCallback(handler, 3);
        return (InsertTask) task.execute(items);
    }

    @Override // SessionConnector.PlaybackPreparer
    public void onPrepareFromMediaId(String mediaId, Bundle extras) {
        // A media id is treated as a URI string, so only ids that parse to a provider URI known to
        // InsertTask lead to a queue; a null id is ignored.
        if (mediaId != null)
            onPrepareFromUri(Uri.parse(mediaId), extras);
    }

    @Override // SessionConnector.PlaybackPreparer
    public long getSupportedPrepareActions() {
        // The prepare and play-from (media id, search, uri) actions
        return 257024L;
    }

    /**
     * Adapts the argument order: subclasses pass context, observer, signal, while ContextTask
     * takes context, signal, observer.
     */
    public abstract static class ContentTask<Params, Progress, Result> extends
        ContextTask<Params, Progress, Result> {

        public ContentTask(Context context, ContentObserver observer, CancellationSignal signal) {
            super(context, signal, observer);
        }
    }

    /**
     * Background step for search: resolves each request to a QueueItem, then hands the non-empty
     * result to a new InsertTask on completion.
     */
    public static final class PrepareTask extends ContextTask<PrepareTask.PrepareRequest, Void,
        InsertTask.QueueItem[]> {
        public static final int DEFAULT_FLAGS = 0;

        /**
         * Immutable pair of the request text and the caller's extras; mediaId holds the search
         * query when built by onPrepareFromSearch.
         */
        public static final class PrepareRequest {

            public final String mediaId;
            public final Bundle extras;

            public PrepareRequest(String mediaId, Bundle extras) {
                this.mediaId = mediaId;
                this.extras = extras;
            }
        }

        public PrepareTask(Context context, CancellationSignal signal) {
            super(context, signal, null);
        }

        /**
         * Fills extras for a channel rather than an archived episode: the archive id is the
         * channel id and the publish date is the current time in epoch seconds.
         */
        public static void putEpisodeExtras(Bundle extras, ChannelListParser.Channel channel) {
            final int id = channel.channelId;
            final String title = channel.title;
            final Instant now = Instant.now();
            // Removing the episode id keeps a Bundle reused from an earlier episode from still
            // naming that episode once it describes a channel.
            extras.remove(EPISODE_ID_KEY);
            extras.putInt(ARCHIVE_ID_KEY, id);
            extras.putCharSequence(TITLE_KEY, title);
            extras.putLong(DATE_PUBLISHED_KEY, now.getEpochSecond());
        }

        /**
         * Fills extras for one archived episode; showId and position are optional and are only
         * stored when non-null.
         */
        public static void putTrackExtras(Bundle extras, ArchiveEpisodeLoader.Episode episode,
            String showId, Duration position) {
            extras.putParcelable(SEGMENTS_URI_KEY, episode.segmentsUri);
            extras.putInt(EPISODE_ID_KEY, episode.episodeId);
            extras.putInt(ARCHIVE_ID_KEY, episode.archiveId);

            final String title = episode.programTitle;
            final String subtitle = episode.djName;
            final String description = episode.description;
            // Stored as epoch seconds, the same unit putEpisodeExtras uses for DATE_PUBLISHED_KEY.
            final long publishTime = episode.pubDate.getEpochSecond();
            extras.putString(TITLE_KEY, title);
            extras.putString(SUBTITLE_KEY, subtitle);
            extras.putString(DESCRIPTION_KEY, description);
            extras.putLong(DATE_PUBLISHED_KEY, publishTime);

            if (showId != null)
                extras.putString(SHOW_ID_KEY, showId);
            // Stored in milliseconds, the unit InsertTask expects when it turns
            // STREAM_POSITION_KEY back into a Duration; for example, a 90 second position is
            // stored as 90000.
            if (position != null)
                extras.putLong(STREAM_POSITION_KEY, position.toMillis());
        }

        @Override // ContextTask
        public InsertTask.QueueItem[] doInBackground(PrepareRequest... requests) {
            InsertTask.QueueItem[] items;
            try {
                // Resolve each request to a queue item, dropping the ones that resolve to nothing
                final Stream stream = Stream.of(requests);
                // The filter and map are lazy, so the mapper runs for each request only when
                // toArray pulls it, inside the try below.
                final Iterator resolved = new ObjFilter<>(
                    new ObjMap<>(stream.iterator(), new QueryToUriMapper(this)), Predicate.Util.notNull());
                items = (InsertTask.QueueItem[]) Stream.of(resolved)
                    .toArray(InsertTask.QueueItem[]::new);
            } catch (OperationCanceledException e) {
                items = null;
            }
            return items;
        }

        @Override // ContextTask
        public void onPostExecute(InsertTask.QueueItem[] items) {
            super.onPostExecute(items);
            if (items != null && items.length != 0) {
                final Context context = getContext();
                if (context == null)
                    return;
                final Pair<Handler, Integer> callbackInfo = getCallback();
                // No Handler means no one to deliver the timing to, so the insert is skipped.
                if (callbackInfo.first != null) {
                    // Reuses this task's observer and cancellation signal, so cancelling the
                    // original signal also stops the chained insert.
                    final InsertTask task = new InsertTask(context, observer, cancellationSignal);
                    task.setCallback(callbackInfo.first, callbackInfo.second.intValue());
                    task.execute(items);
                }
            }
        }
    }

    /**
     * Writes or finds the playlist entry to play and delivers a SegmentTiming naming its playlist,
     * entry and start position.
     */
    public static final class InsertTask extends ContentTask<InsertTask.QueueItem, Void, Void> {
        public static final int DEFAULT_FLAGS = 0;

        /**
         * Parcelable pair of a URI and optional extras; it is carried in the custom commands'
         * Bundle array and passed as task parameters.
         */
        public static final class QueueItem implements Parcelable {
            public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
                @Override
                public QueueItem createFromParcel(Parcel in) {
                    return new QueueItem(in);
                }

                @Override
                public QueueItem[] newArray(int size) {
                    return new QueueItem[size];
                }
            };

            public final Uri uri;
            public final Bundle extras;

            public QueueItem(Uri uri, Bundle extras) {
                this.uri = uri;
                this.extras = extras;
            }

            @Override // Parcelable
            public void writeToParcel(Parcel dest, int flags) {
                // The write order, URI then Bundle, must match the read order in the Parcel
                // constructor below, or the fields would be read from the wrong bytes.
                dest.writeParcelable(uri, flags);
                dest.writeBundle(extras);
            }

            public QueueItem(Parcel in) {
                // Each read uses a class loader so the Uri and any Parcelables in the extras can
                // be rebuilt after crossing processes.
                this.uri = in.readParcelable(Uri.class.getClassLoader());
                this.extras = in.readBundle(QueueItem.class.getClassLoader());
            }

            @Override // Parcelable
            public int describeContents() {
                return 0;
            }
        }

        public InsertTask(Context context, ContentObserver observer, CancellationSignal signal) {
            super(context, observer, signal);
        }

        @Override // ContentTask
        public Void doInBackground(QueueItem... items) {
            final PlaylistEntryColumns idColumn = PlaylistEntryColumns._ID;
            final PlaylistEntryColumns mediaPositionColumn = PlaylistEntryColumns.MEDIA_POSITION;
            long startId;
            Long streamPositionArg;
            Duration position;
            try {
                // Every item the filter rejects is queued in order, and in that case any items it
                // accepts are ignored.
                final List<QueueItem> entries = (List<QueueItem>) Stream.of(items)
                    .filterNot(ValidUriFilter.INSTANCE).collect(Collectors.toList());
                if (!entries.isEmpty()) {
                    final Uri[] uris;
                    try {
                        // A failed batch ends the task with no result delivered.
                        uris = applyOperations(entries);
                    } catch (RemoteException | OperationApplicationException e) {
                        return null;
                    }
                    // The first inserted entry is the one to start from, because applyOperations
                    // stamps it with the play time.
                    startId = ContentUris.parseId(uris[0]);
                    final Bundle extras = entries.get(0).extras;
                    // Bundle.getLong gives 0 for a missing key, so an item with extras but no
                    // stored position starts at zero, while an item with null extras leaves the
                    // position null and reports none.
                    streamPositionArg = (extras == null) ? null : extras.getLong(STREAM_POSITION_KEY);
                } else {
                    // Only the first item the filter accepts is used; when there is none the task
                    // ends without a result.
                    final ObjFilter filtered = new ObjFilter<>(Stream.of(items).iterator(), ValidUriFilter.INSTANCE);
                    final Optional first = filtered.hasNext() ? Optional.of(filtered.next()) : Optional.empty();
                    final QueueItem item = (QueueItem) first.orElse(null);
                    if (item == null)
                        return null;

                    final Uri queryUri = item.uri;
                    // The provider's URI matcher code is turned into a UriType and the switch runs
                    // on its ordinal, so the case numbers follow that enum's declaration order.
                    final int ordinal = WFMUContentProvider.UriType
                        .fromCode(WFMUContentProvider.URI_MATCHER.match(queryUri)).ordinal();
                    switch (ordinal) {
                        case 0: {
                            // The most recently played playlist entry
                            final ContentValues values =
                                queryLatestValues(EnumSet.of(idColumn, mediaPositionColumn));
                            // No matching entry means nothing to resume, so no result is
                            // delivered.
                            if (values == null)
                                return null;
                            startId = values.getAsLong(idColumn.columnName());
                            streamPositionArg = values.getAsLong(mediaPositionColumn.columnName());
                            break;
                        }
                        case 1: {
                            // The most recently played entry of the given playlist
                            final long playlistId = ContentUris.parseId(queryUri);
                            final ContentValues values =
                                queryLatestValues(EnumSet.of(idColumn, mediaPositionColumn), playlistId);
                            if (values == null)
                                return null;
                            startId = values.getAsLong(idColumn.columnName());
                            streamPositionArg = values.getAsLong(mediaPositionColumn.columnName());
                            break;
                        }
                        case 3: {
                            // A single playlist entry
                            startId = ContentUris.parseId(queryUri);
                            // A position in the item's extras takes precedence over the
                            // MEDIA_POSITION stored for the entry.
                            streamPositionArg = queryMediaPosition(startId,
                                EnumSet.of(mediaPositionColumn), item.extras);
                            break;
                        }
                        case 5: {
                            // A segment of a playlist entry
                            final long trackId = ContentUris.parseId(queryUri);
                            final SegmentColumns entryColumn = SegmentColumns.PLAYLIST_ENTRY_ID;
                            final SegmentColumns offsetColumn = SegmentColumns.START_OFFSET;
                            final SegmentColumns sortColumn = SegmentColumns.SORT_ORDER;
                            final ContentValues values = queryPlaylistEntry(trackId,
                                EnumSet.of(entryColumn, offsetColumn, sortColumn));
                            if (values == null)
                                return null;

                            // The first segment starts at the beginning
                            if ((values.getAsLong(offsetColumn.columnName()) == null)
                                && (values.getAsLong(sortColumn.columnName()).longValue() == 0L))
                                values.put(offsetColumn.columnName(), Long.valueOf(0L));

                            // Playback starts at the owning entry, with the segment's offset as
                            // the position, not at the segment row itself.
                            startId = values.getAsLong(entryColumn.columnName());
                            streamPositionArg = values.getAsLong(offsetColumn.columnName());
                            break;
                        }
                        case 15: {
                            // A bookmarked segment: its episode is queued first
                            final long bookmarkId = ContentUris.parseId(queryUri);
                            final ContentValues values = queryEpisodeValues(bookmarkId,
                                EnumSet.of(SegmentBookmarkColumns.ARCHIVE_ID,
                                    SegmentBookmarkColumns.EPISODE_ID,
                                    SegmentBookmarkColumns.DATE_PUBLISHED,
                                    SegmentBookmarkColumns.SHOW_ID,
                                    SegmentBookmarkColumns.SHOW_TITLE,
                                    SegmentBookmarkColumns.SHOW_SUBTITLE,
                                    SegmentBookmarkColumns.SEGMENTS_URL,
                                    SegmentBookmarkColumns.INFO_URL,
                                    SegmentBookmarkColumns.START_OFFSET,
                                    SegmentBookmarkColumns.SOURCE_URL));
                            if (values == null)
                                return null;

                            final Integer archiveId =
                                values.getAsInteger(SegmentBookmarkColumns.ARCHIVE_ID.columnName());
                            final Integer episodeId2 =
                                values.getAsInteger(SegmentBookmarkColumns.EPISODE_ID.columnName());
                            // Without both ids no archive stream can be addressed, so the bookmark
                            // is not queued.
                            if (!ProviderBatchOps.hasBothIds(archiveId, episodeId2))
                                return null;

                            final String sourceUrl =
                                values.getAsString(SegmentBookmarkColumns.SOURCE_URL.columnName());
                            // A stored source URL is used as is; otherwise an M3U archive stream
                            // URI is built from the archive and episode ids.
                            final Uri streamUri = Uri.parse(sourceUrl == null
                                ? ArchiveEpisodeLoader.archiveStreamBuilder(archiveId.intValue(),
                                    episodeId2.intValue(), ArchiveEpisodeLoader.Format.M3U, null)
                                    .build().toString()
                                : sourceUrl);
                            // Carries the same extras keys that putTrackExtras fills, so a
                            // bookmarked episode is stored with the metadata of one queued
                            // normally.
                            final Bundle extras = new Bundle(8);
                            extras.putLong(DATE_PUBLISHED_KEY,
                                values.getAsLong(SegmentBookmarkColumns.DATE_PUBLISHED.columnName()));
                            if (archiveId != null)
                                extras.putInt(ARCHIVE_ID_KEY, archiveId);
                            if (episodeId2 != null)
                                extras.putInt(EPISODE_ID_KEY, episodeId2);

                            final String showId =
                                values.getAsString(SegmentBookmarkColumns.SHOW_ID.columnName());
                            if (showId != null)
                                extras.putString(SHOW_ID_KEY, showId);
                            final String title =
                                values.getAsString(SegmentBookmarkColumns.SHOW_TITLE.columnName());
                            if (title != null)
                                extras.putString(TITLE_KEY, title);
                            final String subtitle =
                                values.getAsString(SegmentBookmarkColumns.SHOW_SUBTITLE.columnName());
                            if (subtitle != null)
                                extras.putString(SUBTITLE_KEY, subtitle);
                            final String segmentsUrl =
                                values.getAsString(SegmentBookmarkColumns.SEGMENTS_URL.columnName());
                            if (segmentsUrl != null)
                                extras.putParcelable(SEGMENTS_URI_KEY, Uri.parse(segmentsUrl));
                            final String infoUrl =
                                values.getAsString(SegmentBookmarkColumns.INFO_URL.columnName());
                            if (infoUrl != null)
                                extras.putParcelable(INFO_URI_KEY, Uri.parse(infoUrl));

                            final Uri[] archiveUri;
                            try {
                                // Replaces the current playlist with this single episode, so
                                // startId is the id of the freshly inserted entry.
                                archiveUri = applyOperations(
                                    Collections.singleton(new QueueItem(streamUri, extras)));
                            } catch (RemoteException | OperationApplicationException e) {
                                return null;
                            }
                            startId = ContentUris.parseId(archiveUri[0]);
                            // The bookmark's start offset becomes the position, so playback
                            // resumes at the bookmarked segment.
                            streamPositionArg =
                                values.getAsLong(SegmentBookmarkColumns.START_OFFSET.columnName());
                            break;
                        }
                        default:
                            // Any other URI type throws; only cancellation is caught below, so
                            // this exception leaves doInBackground.
                            throw new IllegalArgumentException();
                    }
                }
                // Null stays null, so no start position is reported. Zero, negatives and
                // Long.MIN_VALUE all map to Duration.ZERO, and positive values go through Duration.ofMillis. For example, 5000
                // becomes Duration.ofMillis(5000), while 0 and -1 both become Duration.ZERO.
                position = (streamPositionArg == null) ? null :
                    (((streamPositionArg.longValue() == Long.MIN_VALUE) || (streamPositionArg <= 0L)) ?
                        Duration.ZERO : Duration.ofMillis(streamPositionArg));
            } catch (OperationCanceledException e) {
                return null;
            }

            // A task cancelled after the entry was written still skips the final lookup and
            // delivery.
            if (!isCanceled()) {
                final Context context = getContext();
                if (context != null) {
                    final ContentResolver resolver = context.getContentResolver();
                    // The entry is re-read by id because the playlist id is not known on every
                    // path above.
                    final Uri queryUri =
                        ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, startId);
                    // Projection of playlist id, archive id and episode id, qualified the same way
                    // as in the other queries.
                    final String[] columnNames = (String[]) Stream.of(new ObjMap<>(
                        Stream.of(new PlaylistEntryColumns[]{PlaylistEntryColumns.PLAYLIST_ID,
                            PlaylistEntryColumns.ARCHIVE_ID, PlaylistEntryColumns.EPISODE_ID}).iterator(),
                        (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName))
                        .toArray(String[]::new);
                    final long itemId;
                    final Duration playListPosition;
                    try (Cursor cursor = resolver.query(queryUri, columnNames, null, null, null,
                        cancellationSignal)) {
                        // A missing entry, for example one deleted since it was chosen, ends the
                        // task without a result.
                        if ((cursor == null) || !cursor.moveToFirst())
                            return null;
                        // itemId is the entry's playlist id, not its own id, which is startId.
                        itemId = cursor.getLong(
                            cursor.getColumnIndexOrThrow(PlaylistEntryColumns.PLAYLIST_ID.columnName()));
                        // Only a non-null position can be replaced by Duration.ZERO here, and only for an
                        // entry whose archive and episode ids pass hasOnlyFirstId. In every other
                        // case the position is passed on unchanged.
                        if ((position != null) && !position.isNegative() && !position.isZero()
                            && ProviderBatchOps.hasOnlyFirstId(
                                CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.ARCHIVE_ID.columnName()),
                                CursorUtils.getIntOrNullByName(cursor, PlaylistEntryColumns.EPISODE_ID.columnName())))
                            playListPosition = Duration.ZERO;
                        else
                            playListPosition = position;
                    } catch (OperationCanceledException e) {
                        return null;
                    }
                    // The timing pairs the playlist, the entry to start and the position, which
                    // stays null when none was found.
                    deliverResult(new PlayerMediaBrowserService.SegmentTiming(itemId, startId,
                        playListPosition), 0, 0);
                }
            }
            return null;
        }

        /**
         * Reads one bookmark row by id with the given columns and copies it whole into
         * ContentValues; gives null when the Context is gone or no row matches.
         */
        public final ContentValues queryEpisodeValues(long bookmarkId,
            EnumSet<SegmentBookmarkColumns> columns) {
            final Context context = getContext();
            if (context == null)
                return null;

            final Uri uri = ContentUris.withAppendedId(ProviderContract.SegmentBookmarks.CONTENT_URI,
                bookmarkId);
            // The column set must not be null; its order decides the order of the projection.
            Objects.requireNonNull(columns);
            final String[] columnNames = (String[]) Stream.of(new ObjMap<>(
                new LazyIterator<>(columns),
                (Function<SegmentBookmarkColumns, String>) SegmentBookmarkColumns::qualifiedName))
                .toArray(String[]::new);
            try (Cursor cursor = context.getContentResolver().query(uri, columnNames, null, null,
                null, cancellationSignal)) {
                // Only the first row is read; the cursor is closed by try-with-resources on every
                // path.
                if ((cursor != null) && cursor.moveToFirst()) {
                    final int columnCount = cursor.getColumnCount();
                    final ContentValues values = new ContentValues(columnCount);
                    // With zero columns the ContentValues stays empty instead of being copied
                    // into.
                    if (columnCount > 0)
                        CursorUtils.copyCursorRow(cursor, null, values);
                    return values;
                }
            }
            return null;
        }

        /**
         * Finds the single most recently played playlist entry, limited to the given playlist ids
         * when any are passed, and returns its chosen columns; null when there is no Context or no
         * row.
         */
        public final ContentValues queryLatestValues(EnumSet<PlaylistEntryColumns>
            playlistEntryColumns, long... playlistIds) {
            final Context context = getContext();
            if (context == null)
                return null;

            Objects.requireNonNull(playlistEntryColumns);
            final String[] columnNames = (String[]) Stream.of(new ObjMap<>(
                new LazyIterator<>(playlistEntryColumns),
                (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName))
                .toArray(String[]::new);
            final String selection;
            // With no ids, selection and arguments stay null, so entries from every playlist are
            // candidates.
            if (playlistIds.length == 0) {
                selection = null;
            } else {
                // One placeholder per playlist id
                final String placeholders = TextUtils.join(", ", Stream.of(new ObjLimit<>(new ObjGenerate<String>(UnknownValueSupplier.INSTANCE), (long) playlistIds.length)).toArray());
                selection = String.format("%s IN (%s)",
                    PlaylistEntryColumns.PLAYLIST_ID.qualifiedName(), placeholders);
            }
            final String[] args;
            if (playlistIds.length == 0) {
                args = null;
            } else {
                final LongFunction toText = String::valueOf;
                args = (String[]) Stream.of(new LongMapToObj<>(LongStream.of(playlistIds).iterator(), toText))
                    .toArray(String[]::new);
            }
            // Sorts by play time, newest first, and by sort order ascending on ties; LIMIT 1 is
            // appended to the sort clause, so at most one row comes back.
            final String orderBy = String.format("%s DESC, %s ASC LIMIT 1",
                PlaylistEntryColumns.DATE_PLAYED.qualifiedName(),
                PlaylistEntryColumns.SORT_ORDER.qualifiedName());
            try (Cursor cursor = context.getContentResolver().query(
                ProviderContract.PlaylistEntries.CONTENT_URI, columnNames, selection, args, orderBy,
                cancellationSignal)) {
                if ((cursor != null) && cursor.moveToFirst()) {
                    final int columnCount = cursor.getColumnCount();
                    final ContentValues values = new ContentValues(columnCount);
                    if (columnCount > 0)
                        CursorUtils.copyCursorRow(cursor, null, values);
                    return values;
                }
            }
            return null;
        }

        /**
         * Returns the start position for an entry: the extras' STREAM_POSITION_KEY if present,
         * else the entry's stored MEDIA_POSITION, else null.
         */
        public final Long queryMediaPosition(long entryId,
            EnumSet<PlaylistEntryColumns> columns, Bundle extras) {
            final String key = STREAM_POSITION_KEY;
            // The key check comes first, so a caller-given position skips the query even when the
            // Context is gone.
            if ((extras != null) && extras.containsKey(key))
                return extras.getLong(key);
            final Context context = getContext();
            if (context == null)
                return null;

            final Uri uri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI,
                entryId);
            Objects.requireNonNull(columns);
            // The projection comes from the columns given, but the value is read by the
            // MEDIA_POSITION name, so callers must include that column.
            final String[] columnNames = (String[]) Stream.of(new ObjMap<>(
                new LazyIterator<>(columns),
                (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName))
                .toArray(String[]::new);
            try (Cursor cursor = context.getContentResolver().query(uri, columnNames, null, null,
                null, cancellationSignal)) {
                if ((cursor != null) && cursor.moveToFirst()) {
                    return CursorUtils.getLongOrNullByName(cursor, PlaylistEntryColumns.MEDIA_POSITION.columnName());
                }
            }
            return null;
        }

        /**
         * Despite its name it queries the segments table by segment id and returns that row's
         * chosen columns, or null when there is no Context or no row.
         */
        public final ContentValues queryPlaylistEntry(long id,
            EnumSet<SegmentColumns> segmentColumns) {
            final Context context = getContext();
            if (context == null)
                return null;

            final Uri uri = ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, id);
            Objects.requireNonNull(segmentColumns);
            final String[] columnNames = (String[]) Stream.of(new ObjMap<>(
                new LazyIterator<>(segmentColumns),
                (Function<SegmentColumns, String>) SegmentColumns::qualifiedName))
                .toArray(String[]::new);
            try (Cursor cursor = context.getContentResolver().query(uri, columnNames, null, null,
                null, cancellationSignal)) {
                if ((cursor != null) && cursor.moveToFirst()) {
                    final int columnCount = cursor.getColumnCount();
                    final ContentValues values = new ContentValues(columnCount);
                    if (columnCount > 0)
                        CursorUtils.copyCursorRow(cursor, null, values);
                    return values;
                }
            }
            return null;
        }

        /** Replaces the current playlist with the given items and returns the inserted entries. */
        public final Uri[] applyOperations(Iterable<QueueItem> items)
            throws OperationApplicationException, RemoteException {
            // Without a Context the batch cannot run, so this throws the checked exception callers
            // already handle as a failed insert.
            final Context context = getContext();
            if (context == null)
                throw new OperationApplicationException("Context is no longer available");
            Objects.requireNonNull(items);
            // Each item becomes one row of ContentValues through EpisodeValuesMapper, in the
            // items' order; the list is unmodifiable, but its ContentValues can still be changed.
            final List<ContentValues> valuesList = (List<ContentValues>) Stream.of(new ObjMap<>(new LazyIterator<>(items), new EpisodeValuesMapper(this))).collect(Collectors.toUnmodifiableList());

            // Stamping DATE_PLAYED on the first row makes it the entry that queryLatestValues
            // would pick afterwards.
            if (!valuesList.isEmpty()) {
                // The first entry is the one played now
                valuesList.get(0).put(PlaylistEntryColumns.DATE_PLAYED.columnName(),
                    Long.valueOf(Instant.now().toEpochMilli()));
            }

            final ContentObserver changeObserver = observer;
            final ContentResolver resolver = context.getContentResolver();
            final String[] mapResults = (String[]) Stream.of(new ObjMap<>(
                Stream.of(new PlaylistEntryColumns[]{PlaylistEntryColumns.ART_URI,
                    PlaylistEntryColumns.DOWNLOAD_ID, PlaylistEntryColumns.LOCAL_URI}).iterator(),
                (Function<PlaylistEntryColumns, String>) PlaylistEntryColumns::qualifiedName))
                .toArray(String[]::new);
            // Selects the entries of playlist 0, the same playlist the delete below clears.
            final String queryClause = String.format("%s IS ?",
                PlaylistEntryColumns.PLAYLIST_ID.qualifiedName());
            final String[] args = {Long.toString(0L)};
            final Uri playlistEntries = ProviderContract.PlaylistEntries.CONTENT_URI;

            // Rows of the entries about to be removed
            ArrayList<ContentValues> removedValues = null;
            // The art, download and local file columns of the entries about to be removed must be
            // read before the batch runs, since the rows are gone afterwards.
            try (Cursor cursor = resolver.query(playlistEntries, mapResults, queryClause, args,
                null, null)) {
                if (cursor != null)
                    removedValues = CursorUtils.cursorToContentValuesList(cursor, null);
            }

            // One slot for the delete plus one per insert, so the list never grows.
            final int calculatedCapacity = valuesList.size() + 1;
            final ArrayList<ContentProviderOperation> operations = (calculatedCapacity > 0)
                ? new ArrayList<>(calculatedCapacity) : new ArrayList<>();
            final String delete = String.format("%s = ?",
                PlaylistEntryColumns.PLAYLIST_ID.columnName());
            final String[] deleteArgs = {String.valueOf(0L)};
            // The delete goes first, so the results array has its count at index 0 and the insert
            // results after it.
            operations.add(ContentProviderOperation.newDelete(playlistEntries)
                .withSelection(delete, deleteArgs).build());
            // Each row becomes an insert into playlist 0 through PlaylistInsertMapper.
            final List<ContentProviderOperation> insertOperations =
                (List<ContentProviderOperation>) Stream.of(new ObjMap<>(
                    new LazyIterator<>(valuesList), new PlaylistInsertMapper(0L))).collect(Collectors.toUnmodifiableList());
            operations.addAll(insertOperations);
            // The delete and all inserts are sent to the provider as one batch, and results come
            // back in operation order.
            final ContentProviderResult[] delta =
                resolver.applyBatch("com.dalrato.wfmu.provider", operations);

            // Results after the delete are the inserted entries
            final Stream inserted = Stream.of(delta).skip(1L);
            // Each insert result is mapped to its URI and null URIs are dropped; for example, a
            // batch of one delete and two inserts gives two URIs.
            final Iterator uriIterator = new ObjFilter<>(
                new ObjMap<>(inserted.iterator(), ResultUriExtractor.INSTANCE), Predicate.Util.notNull());
            final Uri[] mappedUris = (Uri[]) Stream.of(uriIterator).toArray(Uri[]::new);

            // When old entries were deleted, their downloads and files are cleaned up and the
            // segments and playlist entry URIs are notified as a whole; otherwise only each new
            // entry's URI is notified.
            if (delta[0].count.intValue() > 0) {
                // removedValues is null only when the earlier query returned no cursor, and then
                // there is nothing to clean up.
                if (removedValues != null)
                    ProviderBatchOps.removeDownloadsAndFiles(context, removedValues);
                for (Uri notifyUri : new Uri[]{ProviderContract.Segments.CONTENT_URI, playlistEntries})
                    resolver.notifyChange(notifyUri, changeObserver);
            } else {
                for (int index = 0; index < mappedUris.length; index++)
                    resolver.notifyChange(mappedUris[index], changeObserver);
            }
            // The returned array is in insertion order, so index 0 is the entry stamped as played
            // now.
            return mappedUris;
        }
    }
}
