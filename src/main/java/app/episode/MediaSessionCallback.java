/*
 * Player callbacks and controller commands become seeks on the player, while the session queue is
 * rebuilt in the background from the playlist entry and segment tables. A queue id is a playlist
 * entry id, and the player's window index is that entry's index in playerPool, which is how ids
 * and windows are mapped both ways. Segment skips read the segment bundles stored in each session
 * queue item, so they work only after a queue load for the item has been applied. Background
 * results come back as messages on main looper handlers, and integer messages on the service
 * handler ask the service to publish (6) or to rebuild after segments are stored (8).
 */
package app.episode;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.OperationCanceledException;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;

import app.archive.segments.ProviderBatchOps;
import app.constants.IntentKeys;
import app.feed2.LiveShowLoader;
import app.feed2.SegmentsParser;
import app.playlist.queue.PlaylistQueue;
import app.playlist.queue.QueueItemSource;
import app.session.SessionConnector;
import app.stream.NetworkAwareTransferListener;
import app.util2.CursorUtils;

import com.annimon.stream.Stream;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import okhttp3.HttpUrl;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

import task.ContextTask;

import util.callback.Callback;

/**
 * The queue side of the playback service's session: it publishes the items of the current
 * {@link PlaylistQueue} as the session queue, moves the player between items and segments,
 * keeps the seek history for undo, and answers the commands that controllers send. Its statics
 * name the keys of the queue item extras, the segment bundles and the commands.
 */
public final class MediaSessionCallback implements SessionConnector.QueueNavigator {
    public static final String TAG = "MediaSessionCallback";

    // Keys of the queue item description extras
    public static final String DESCRIPTION_ARCHIVE_ID = extra("DESCRIPTION", "ARCHIVE_ID");
    public static final String DESCRIPTION_EPISODE_ID = extra("DESCRIPTION", "EPISODE_ID");
    public static final String DESCRIPTION_SHOW_ID = extra("DESCRIPTION", "SHOW_ID");
    public static final String DESCRIPTION_INFO_URL = extra("DESCRIPTION", "INFO_URL");
    public static final String DESCRIPTION_SEGMENTS_URL = extra("DESCRIPTION", "SEGMENTS_URL");
    public static final String DESCRIPTION_ART_URI = extra("DESCRIPTION", "ART_URI");
    public static final String DESCRIPTION_DATE_PUBLISHED = extra("DESCRIPTION", "DATE_PUBLISHED");
    public static final String DESCRIPTION_LOCAL_URI = extra("DESCRIPTION", "LOCAL_URI");
    /**
     * Holds the entry's source url, apart from the local uri kept under its own key.
     */
    public static final String BACKUP_MEDIA_URI = extra("DESCRIPTION", "BACKUP_MEDIA_URI");
    public static final String WARNING_MESSAGE = extra("DESCRIPTION", "WARNING_MESSAGE");
    public static final String PLAYLIST_ID = extra("DESCRIPTION", "PLAYLIST_ID");
    /**
     * Set only for an entry that has an archive id and no episode id.
     */
    public static final String EXTRA_CHANNEL_ID = extra("DESCRIPTION", "CHANNEL_ID");
    public static final String EXTRA_FALLBACK_CHANNEL_ID = extra("DESCRIPTION", "FALLBACK_CHANNEL_ID");
    /** The segment bundles of an item, in playback order. */
    public static final String SEGMENTS = extra("DESCRIPTION", "SEGMENTS");

    // Keys of one segment bundle
    public static final String SEGMENTS_POSITION = extra("SEGMENTS", "POSITION");
    public static final String SEGMENTS_VALUES = extra("SEGMENTS", "VALUES");
    public static final String SEGMENTS_VALUE_ID = extra("SEGMENTS", "VALUE_ID");
    public static final String SEGMENTS_VALUE_START_OFFSET = extra("SEGMENTS", "VALUE_START_OFFSET");
    /**
     * Present only on a timed segment followed by a timed one; the last timed segment has none.
     */
    public static final String SEGMENTS_DURATION = extra("SEGMENTS", "DURATION");

    // Commands of the local queue and the cast player, and their extras
    public static final String ACTION_RESTART_SEGMENT = action("RESTART_SEGMENT");
    public static final String ACTION_SKIP_TO_SEGMENT = action("SKIP_TO_SEGMENT");
    public static final String ACTION_SKIP_TO_QUEUE_ITEM = action("SKIP_TO_QUEUE_ITEM");
    public static final String EXTRA_POSITION = extra("POSITION");
    public static final String EXTRA_SEGMENT_ID = extra("SEGMENT_ID");
    public static final String EXTRA_QUEUE_ITEM_ID = extra("QUEUE_ITEM_ID");

    // Session commands and their extras
    public static final String COMMAND_SKIP_TO_NEXT_WINDOW = action("SKIP_TO_NEXT_WINDOW");
    public static final String COMMAND_SKIP_TO_PREVIOUS_WINDOW = action("SKIP_TO_PREVIOUS_WINDOW");
    public static final String SKIP_TO_NEXT_SEGMENT = action("SKIP_TO_NEXT_SEGMENT");
    public static final String SKIP_TO_PREVIOUS_SEGMENT = action("SKIP_TO_PREVIOUS_SEGMENT");
    /**
     * Absent from the extras, it counts as true.
     */
    public static final String RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS =
        extra("RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS");
    public static final String SEEK_TO = action("SEEK_TO");
    public static final String POSITION_OFFSET = extra("POSITION_OFFSET");
    /**
     * Passed to ExoPlayer's SeekParameters, whose tolerances are in microseconds; when absent both
     * are zero, which asks for an exact seek.
     */
    public static final String SEEK_PARAMETER_TOLERANCE_BEFORE = extra("SEEK_PARAMETER_TOLERANCE_BEFORE");
    public static final String SEEK_PARAMETER_TOLERANCE_AFTER = extra("SEEK_PARAMETER_TOLERANCE_AFTER");
    /**
     * When absent the seek is recorded for undo.
     */
    public static final String CAN_UNDO = extra("CAN_UNDO");
    public static final String COMMAND_GET_SEEK_HISTORY = action("GET_SEEK_HISTORY");
    public static final String SEEK_HISTORY_ENTRIES = extra("SEEK_HISTORY_ENTRIES");
    public static final String SKIP_TO_SEGMENT_BY_ID = action("SKIP_TO_SEGMENT_BY_ID");
    public static final String UPDATE_PLAYLIST_ENTRY_ART = action("UPDATE_PLAYLIST_ENTRY_ART");
    /**
     * Read as a long by ArtUpdateTask; the command is dropped without it.
     */
    public static final String PLAYLIST_ENTRY_ID = extra("PLAYLIST_ENTRY_ID");
    public static final String SHOW_ID = extra("SHOW_ID");
    public static final String REQUEST_LIVE_SEGMENT_CACHE_CONTROL_FORCE_NETWORK =
        extra("REQUEST_LIVE_SEGMENT_CACHE_CONTROL_FORCE_NETWORK");
    /**
     * Absent counts as true: the fallback art then replaces any art the entry has.
     */
    public static final String CAN_OVERWRITE_ART_URI = extra("CAN_OVERWRITE_ART_URI");
    /**
     * A Uri parcelable; without it ArtUpdateTask changes nothing.
     */
    public static final String FALLBACK_ART_URI = extra("FALLBACK_ART_URI");

    /**
     * Skipping back within this time of a start restarts the item or segment instead.
     */
    public static final long MAX_POSITION_FOR_SEEK_TO_PREVIOUS = 3000L;
    /**
     * Further entries drop the oldest, so the eleventh recorded seek removes the first one.
     */
    public static final int MAX_SEEK_HISTORY = 10;

    /**
     * Joins the extra key prefix and each name mapped by UpperCaseMapperD with dots; e.g. the
     * names "DESCRIPTION" and "SHOW_ID" give the prefix and the two mapped names, three parts in
     * all.
     */
    public static String extra(String... names) {
        return TextUtils.join(".", Stream.concat(Stream.of(IntentKeys.extraKey),
            Stream.of(names).map(UpperCaseMapperD.INSTANCE)).toArray(StringArrayFactoryThree.INSTANCE));
    }

    /**
     * The same joining with the action key prefix and a single name mapped by
     * UpperCaseLocaleMapper.
     */
    public static String action(String name) {
        return TextUtils.join(".", Stream.concat(Stream.of(IntentKeys.actionKey),
            Stream.of(name).map(UpperCaseLocaleMapper.INSTANCE)).toArray(SearchStringArrayFactory.INSTANCE));
    }

    /**
     * Held weakly so this callback does not keep the context alive; each use checks for null and
     * then does nothing.
     */
    public final WeakReference<Context> contextRef;
    public final MediaSessionCompat mediaSession;
    public final Player player;
    /** The service's handler. */
    public final Handler handler;
    /**
     * Shared by every task this class starts; once canceled, rebuildQueue and startUriLookup
     * return at once.
     */
    public final CancellationSignal cancellationSignal;
    /** Takes the results of {@link EntryLoadTask}. */
    public final Handler entryHandler;
    /** Takes the results of {@link QueueLoadTask}. */
    public final Handler queueHandler;

    /**
     * The queue the player plays: item i is window i. Null means there is no queue, and the
     * session queue is then cleared.
     */
    public PlaylistQueue playerPool;
    /**
     * Belongs to the newest queue load; each rebuild cancels it before making a new one.
     */
    public CancellationSignal queueSignal;
    /**
     * The segment last reported for the current item; a window change clears it so the old item's
     * segment is not published for the new one.
     */
    public LiveShowLoader.LiveSegment liveSegment;
    /** A live segment that came before the session's queue held the item playing. */
    public LiveShowLoader.LiveSegment pendingLiveSegment;
    /**
     * Oldest first, at most MAX_SEEK_HISTORY entries; undo takes from the end.
     */
    public final ArrayList<SeekHistoryEntry> seekHistory = new ArrayList<>();

    /**
     * The service's handler receives all publish requests; the two result handlers are made here.
     */
    public MediaSessionCallback(Context context, MediaSessionCompat mediaSession, Player player,
        Handler handler, CancellationSignal cancellationSignal) {
        contextRef = new WeakReference<>(context);
        this.mediaSession = mediaSession;
        this.player = player;
        this.handler = handler;
        this.cancellationSignal = cancellationSignal;
        // Both result handlers run on the main looper, whatever thread the tasks finish on.
        entryHandler = new Handler(Looper.getMainLooper(), new PlaylistEntryHandler(this));
        queueHandler = new Handler(Looper.getMainLooper(), new QueueHandler());
    }

    //================================================================================
    // Queue item extras
    //================================================================================

    /**
     * Whether the description is of an archived episode, with both an archive and an episode id.
     */
    public static boolean hasArchiveAndEpisode(MediaDescriptionCompat description) {
        final Bundle extras = description.getExtras();
        // Read with get, so a key present with a null value counts as missing.
        return extras != null && extras.get(DESCRIPTION_ARCHIVE_ID) != null
            && extras.get(DESCRIPTION_EPISODE_ID) != null;
    }

    /**
     * Reads one playlist entry into the description builder and its extras. The media uri is the
     * entry's content uri. The returned values hold the row, including extraColumns; they are
     * empty when the entry is gone.
     */
    public static ContentValues queryEpisodeValues(MediaDescriptionCompat.Builder builder, Bundle extras,
        Context context, CancellationSignal cancellationSignal, long entryId, PlaylistEntryColumns[] extraColumns) {
        final ArrayList<String> columns = new ArrayList<>();
        for (PlaylistEntryColumns column : new PlaylistEntryColumns[]{PlaylistEntryColumns._ID,
            PlaylistEntryColumns.PLAYLIST_ID, PlaylistEntryColumns.TITLE, PlaylistEntryColumns.SUBTITLE,
            PlaylistEntryColumns.DESCRIPTION, PlaylistEntryColumns.ARCHIVE_ID, PlaylistEntryColumns.EPISODE_ID,
            PlaylistEntryColumns.SHOW_ID, PlaylistEntryColumns.SEGMENTS_URL, PlaylistEntryColumns.INFO_URL,
            PlaylistEntryColumns.ART_URI, PlaylistEntryColumns.DATE_PUBLISHED, PlaylistEntryColumns.SOURCE_URL,
            PlaylistEntryColumns.LOCAL_URI, PlaylistEntryColumns.WARNING_MESSAGE}) {
            columns.add(column.qualifiedName());
        }
        if (extraColumns != null) {
            for (PlaylistEntryColumns column : extraColumns) {
                // Extra columns already in the base list are not added twice.
                if (!columns.contains(column.qualifiedName())) {
                    columns.add(column.qualifiedName());
                }
            }
        }
        final Uri entryUri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId);
        ContentValues values = null;
        // A canceled signal makes the query throw OperationCanceledException, which reaches the
        // caller; QueueLoadTask catches it.
        try (Cursor cursor = context.getContentResolver().query(entryUri,
            columns.toArray(new String[0]), null, null, null, cancellationSignal)) {
            // Only the first row is read; a missing entry leaves values null.
            if (cursor != null && cursor.moveToFirst()) {
                values = CursorUtils.cursorToContentValues(cursor, null);
            }
        }
        if (values == null) {
            // An empty set lets the builder still get the media id and uri, with a null title,
            // subtitle and description.
            values = new ContentValues();
        }

        // The entry's content uri serves as the media id, as its string, and as the media uri;
        // queue ids elsewhere are the bare entry id.
        builder.setMediaId(entryUri.toString());
        builder.setMediaUri(entryUri);
        builder.setTitle(values.getAsString(PlaylistEntryColumns.TITLE.columnName()));
        builder.setSubtitle(values.getAsString(PlaylistEntryColumns.SUBTITLE.columnName()));
        builder.setDescription(values.getAsString(PlaylistEntryColumns.DESCRIPTION.columnName()));

        final Integer archiveId = values.getAsInteger(PlaylistEntryColumns.ARCHIVE_ID.columnName());
        final Integer episodeId = values.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName());
        // Ids are put only when present; e.g. archive id 5 with no episode id gives both the
        // archive id extra and the channel id extra, each 5.
        if (archiveId != null) {
            extras.putInt(DESCRIPTION_ARCHIVE_ID, archiveId);
        }
        if (episodeId != null) {
            extras.putInt(DESCRIPTION_EPISODE_ID, episodeId);
        } else if (archiveId != null) {
            // A stream has the channel id in place of the archive id and no episode.
            extras.putInt(EXTRA_CHANNEL_ID, archiveId);
        }
        final String showId = values.getAsString(PlaylistEntryColumns.SHOW_ID.columnName());
        if (showId != null) {
            extras.putString(DESCRIPTION_SHOW_ID, showId);
        }
        // Dates and the playlist id are read as longs; a missing column leaves its key out.
        final Long datePublished = values.getAsLong(PlaylistEntryColumns.DATE_PUBLISHED.columnName());
        if (datePublished != null) {
            extras.putLong(DESCRIPTION_DATE_PUBLISHED, datePublished);
        }
        final Long playlistId = values.getAsLong(PlaylistEntryColumns.PLAYLIST_ID.columnName());
        if (playlistId != null) {
            extras.putLong(PLAYLIST_ID, playlistId);
        }
        final String warning = values.getAsString(PlaylistEntryColumns.WARNING_MESSAGE.columnName());
        if (warning != null) {
            extras.putString(WARNING_MESSAGE, warning);
        }
        // Each uri is parsed and put only when its text is non-empty; putUri returns it so the art
        // can also become the icon.
        putUri(extras, DESCRIPTION_SEGMENTS_URL, values, PlaylistEntryColumns.SEGMENTS_URL);
        putUri(extras, DESCRIPTION_INFO_URL, values, PlaylistEntryColumns.INFO_URL);
        putUri(extras, DESCRIPTION_LOCAL_URI, values, PlaylistEntryColumns.LOCAL_URI);
        putUri(extras, BACKUP_MEDIA_URI, values, PlaylistEntryColumns.SOURCE_URL);
        final Uri artUri = putUri(extras, DESCRIPTION_ART_URI, values, PlaylistEntryColumns.ART_URI);
        if (artUri != null) {
            builder.setIconUri(artUri);
        }
        builder.setExtras(extras);
        // Callers that passed extraColumns read them from the returned values.
        return values;
    }

    public static Uri putUri(Bundle extras, String key, ContentValues values, PlaylistEntryColumns column) {
        final String text = values.getAsString(column.columnName());
        final Uri uri = TextUtils.isEmpty(text) ? null : Uri.parse(text);
        if (uri != null) {
            extras.putParcelable(key, uri);
        }
        return uri;
    }

    /**
     * Puts the segments of the entry under {@link #SEGMENTS}, in sort order. A timed segment also
     * gets its duration up to the next timed one.
     */
    public static void fillSegmentBundle(Bundle extras, ContentResolver resolver,
        CancellationSignal cancellationSignal, long entryId) {
        final ArrayList<ContentValues> rows;
        // Only the rows of this entry, ordered by sort order ascending, so the bundles come out in
        // playback order.
        try (Cursor cursor = resolver.query(ProviderContract.Segments.CONTENT_URI,
            Stream.of(SegmentColumns.values()).map(SegmentColumns::qualifiedName).toArray(String[]::new),
            String.format("%s = ?", SegmentColumns.PLAYLIST_ENTRY_ID.qualifiedName()),
            new String[]{String.valueOf(entryId)},
            SegmentColumns.SORT_ORDER.qualifiedName() + " ASC", cancellationSignal)) {
            // Without a cursor no segment list is put, and timedSegments later finds none.
            if (cursor == null) {
                return;
            }
            rows = CursorUtils.cursorToContentValuesList(cursor, null);
        }
        final ContentValuesToBundleMapper mapper = new ContentValuesToBundleMapper(
            SegmentColumns._ID.columnName(), SegmentColumns.START_OFFSET.columnName());
        final ArrayList<Bundle> segments = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // The mapper gets each row with its index, which is also its place in the sort order.
            segments.add((Bundle) mapper.apply(i, rows.get(i)));
        }
        // Each segment and the next, both timed.
        final Iterator<Pair<Bundle, Bundle>> pairs = Stream.zip(Stream.of(segments), Stream.of(segments).skip(1),
            PairBundleCombiner.INSTANCE).withoutNulls().iterator();
        // Example: starts 0, 60000 and 150000 give durations 60000 and 90000; the last segment
        // gets none.
        while (pairs.hasNext()) {
            final Pair<Bundle, Bundle> pair = pairs.next();
            pair.first.putLong(SEGMENTS_DURATION, pair.second.getLong(SEGMENTS_VALUE_START_OFFSET)
                - pair.first.getLong(SEGMENTS_VALUE_START_OFFSET));
        }
        // The list replaces any earlier segments under the key; it is empty when the entry has no
        // rows.
        extras.putParcelableArrayList(SEGMENTS, segments);
    }

    /**
     * The segments of the item that have a start offset, in playback order; empty without an item.
     */
    public static ArrayList<Bundle> timedSegments(MediaSessionCompat.QueueItem item) {
        final ArrayList<Bundle> result = new ArrayList<>();
        final Bundle extras = item == null ? null : item.getDescription().getExtras();
        // A queue item built without segments yields an empty list.
        final ArrayList<Bundle> segments = extras == null ? null : extras.getParcelableArrayList(SEGMENTS);
        if (segments != null) {
            for (Bundle segment : segments) {
                // Untimed segments are left out, so every index here maps to a start that can be
                // sought.
                if (segment.containsKey(SEGMENTS_VALUE_START_OFFSET)) {
                    result.add(segment);
                }
            }
        }
        return result;
    }

    /**
     * The index of the last segment that starts at or before the position, or -1.
     */
    public static int segmentIndexAt(List<Bundle> segments, long positionMs) {
        // Every segment is tested and the last match kept; with starts 0, 60000 and 120000,
        // position 90000 gives 1 and a position before 0 gives -1.
        final TimestampNotAfterFilter started = new TimestampNotAfterFilter(positionMs);
        int index = -1;
        for (int i = 0; i < segments.size(); i++) {
            if (started.test(segments.get(i))) {
                index = i;
            }
        }
        return index;
    }

    //================================================================================
    // Queue
    //================================================================================

    /**
     * Builds the session queue from the items of {@link #playerPool} in the background. The
     * queue item ids are the playlist entry ids.
     */
    public final QueueLoadTask rebuildQueue(Player player) {
        // Returns null when nothing was started, otherwise the running task.
        final Context context = contextRef.get();
        if (context == null || cancellationSignal.isCanceled()) {
            return null;
        }
        final PlaylistQueue queue = playerPool;
        if (queue == null) {
            // Without a pool the session queue and title are cleared at once, with no task.
            mediaSession.setQueue(null);
            mediaSession.setQueueTitle(null);
            return null;
        }
        final int count = queue.queue.getSize();
        // One id per window, in window order.
        final Long[] ids = new Long[count];
        for (int i = 0; i < count; i++) {
            final QueueItemSource item = queue.getItem(i);
            // Each item's extras are read under its own lock; a missing id becomes -1, which the
            // task skips.
            synchronized (item) {
                ids[i] = item.extras.getLong(PlaylistQueue.ITEM_ID_COLUMN, -1L);
            }
        }
        // Only the newest load is applied.
        if (queueSignal != null) {
            queueSignal.cancel();
        }
        // The task carries this signal, and QueueHandler drops a result whose signal a later
        // rebuild has canceled.
        queueSignal = new CancellationSignal();
        final QueueLoadTask task = new QueueLoadTask(context, queueSignal);
        // The pool is kept with the task so that QueueHandler can reject a result for a pool since
        // replaced.
        task.queue = queue;
        // Results are routed to queueHandler with what 0.
        task.setCallback(queueHandler, 0);
        return (QueueLoadTask) task.execute(ids);
    }

    public final MediaSessionCompat.QueueItem findCurrentQueueItem(Player player) {
        final long queueId = getActiveQueueItemId(player);
        final List<MediaSessionCompat.QueueItem> queue = mediaSession.getController().getQueue();
        // Null while the timeline is empty, the current window has no id, or the session has no
        // queue.
        if (queueId == MediaSessionCompat.QueueItem.UNKNOWN_ID || queue == null) {
            return null;
        }
        // Matched by queue id in the session queue, so an item whose load is still pending is not
        // found.
        return (MediaSessionCompat.QueueItem) Stream.of(queue).filter(new QueueItemIdMatcher(queueId))
            .findFirst().orElse(null);
    }

    public final long queueIdAt(int windowIndex) {
        final PlaylistQueue queue = playerPool;
        // A missing pool or a window out of range gives UNKNOWN_ID, as does an item without an id.
        if (queue == null || windowIndex < 0 || windowIndex >= queue.queue.getSize()) {
            return MediaSessionCompat.QueueItem.UNKNOWN_ID;
        }
        final QueueItemSource item = queue.getItem(windowIndex);
        synchronized (item) {
            return item.extras.getLong(PlaylistQueue.ITEM_ID_COLUMN, MediaSessionCompat.QueueItem.UNKNOWN_ID);
        }
    }

    @Override
    public long getSupportedQueueNavigatorActions(Player player) {
        // An empty timeline or a playing ad offers no queue actions.
        if (player.getCurrentTimeline().isEmpty() || player.isPlayingAd()) {
            return 0L;
        }
        long actions = PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;
        // Skip to previous is offered on a seekable item even without a previous window, since
        // skipToPreviousWindow then restarts the item.
        if (player.hasPrevious() || player.isCurrentWindowSeekable()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (player.hasNext()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        return actions;
    }

    @Override
    public void onTimelineChanged(Player player) {
        // Any timeline change rebuilds the session queue in the background.
        rebuildQueue(player);
    }

    @Override
    public void onCurrentWindowIndexChanged(Player player) {
        liveSegment = null;
        // The service publishes the metadata of the new item.
        handler.sendEmptyMessage(6);
    }

    @Override
    public long getActiveQueueItemId(Player player) {
        // An empty timeline has no current item.
        if (player.getCurrentTimeline().isEmpty()) {
            return MediaSessionCompat.QueueItem.UNKNOWN_ID;
        }
        // The id of the item at the current window, read from playerPool.
        return queueIdAt(player.getCurrentWindowIndex());
    }

    @Override
    public void onSkipToPrevious(Player player) {
        // A skip to previous from a controller respects the restart threshold.
        skipToPreviousWindow(player, true);
    }

    @Override
    public void onSkipToQueueItem(Player player, long id) {
        // A null position makes the seek go to the item's default position.
        skipToQueueItem(player, id, null);
    }

    @Override
    public void onSkipToNext(Player player) {
        skipToNextWindow(player);
    }

    @Override
    public void invalidateQueue() {
        // Asks for the same background rebuild as a timeline change.
        rebuildQueue(player);
    }

    //================================================================================
    // Seeking
    //================================================================================

    /**
     * Seeks within the item with the queue id. Nothing happens when the item is not queued.
     */
    public final void seekWithinWindow(Player player, long queueId, long positionMs) {
        // The queue id is mapped to a window by its place in playerPool.
        final int index = playerPool == null ? -1 : playerPool.indexOfItemId(queueId);
        if (index != -1) {
            seekTo(player, index, positionMs, true);
        }
    }

    /**
     * Seeks, and with canUndo keeps where playback was so that the seek can be undone.
     */
    public final void seekTo(Player player, int windowIndex, long positionMs, boolean canUndo) {
        // Only a known current item is recorded; the saved position is the current one clamped to
        // zero, taken before the seek moves it.
        if (canUndo && !player.getCurrentTimeline().isEmpty()) {
            final long queueId = getActiveQueueItemId(player);
            if (queueId != MediaSessionCompat.QueueItem.UNKNOWN_ID) {
                seekHistory.add(new SeekHistoryEntry(queueId,
                    Duration.ofMillis(Math.max(0L, player.getCurrentPosition())), Instant.now()));
                while (seekHistory.size() > MAX_SEEK_HISTORY) {
                    seekHistory.remove(0);
                }
            }
        }
        // TIME_UNSET goes to the window's default position; any other value is clamped, so a
        // negative one seeks to zero.
        if (positionMs == C.TIME_UNSET) {
            player.seekToDefaultPosition(windowIndex);
        } else {
            player.seekTo(windowIndex, Math.max(0L, positionMs));
        }
    }

    public final boolean canUndoSeek(Player player) {
        // Undo needs a last entry whose item is still queued; while that item is missing, undo
        // stays unavailable until a newer entry is added.
        return !seekHistory.isEmpty() && playerPool != null
            && playerPool.indexOfItemId(seekHistory.get(seekHistory.size() - 1).queueId) != -1;
    }

    public final void undoSeek(Player player) {
        if (!canUndoSeek(player)) {
            return;
        }
        // The entry is removed before seeking and the seek passes canUndo false, so undo adds no
        // history entry of its own.
        final SeekHistoryEntry entry = seekHistory.remove(seekHistory.size() - 1);
        seekTo(player, playerPool.indexOfItemId(entry.queueId), entry.position.toMillis(), false);
    }

    /**
     * Seeks to the segment with the id, or restarts the current segment when the id is null.
     */
    public final void skipToSegment(Player player, Long segmentId, long offsetMs) {
        final MediaSessionCompat.QueueItem item = findCurrentQueueItem(player);
        final ArrayList<Bundle> segments = timedSegments(item);
        Bundle target = null;
        // With no id the current segment is chosen, so the seek restarts it offsetMs past its
        // start.
        if (segmentId == null) {
            final int index = segmentIndexAt(segments, player.getCurrentPosition());
            target = index == -1 ? null : segments.get(index);
        } else {
            for (Bundle segment : segments) {
                // Ids are compared against the timed segments only, so an untimed segment's id
                // finds nothing.
                if (segment.getLong(SEGMENTS_VALUE_ID) == segmentId) {
                    target = segment;
                    break;
                }
            }
        }
        // A target implies an item, since timedSegments is empty without one.
        if (target != null) {
            seekWithinWindow(player, item.getQueueId(),
                target.getLong(SEGMENTS_VALUE_START_OFFSET) + offsetMs);
        }
    }

    public final boolean hasNextSegment(Player player) {
        // An item that cannot be sought never offers a next segment.
        if (!player.isCurrentWindowSeekable()) {
            return false;
        }
        // Uses the same filter as skipToNextSegment, so the two agree on whether a next segment
        // exists.
        return Stream.of(timedSegments(findCurrentQueueItem(player)))
            .anyMatch(new BundleLongThresholdFilter(1, player.getCurrentPosition()));
    }

    public final void skipToNextSegment(Player player) {
        final MediaSessionCompat.QueueItem item = findCurrentQueueItem(player);
        // The first segment that starts after the position.
        final Bundle next = (Bundle) Stream.of(timedSegments(item))
            .filter(new BundleLongThresholdFilter(1, player.getCurrentPosition())).findFirst().orElse(null);
        // Nothing happens without a current item or when no segment starts after the position.
        if (next != null) {
            seekWithinWindow(player, item.getQueueId(), next.getLong(SEGMENTS_VALUE_START_OFFSET));
        }
    }

    public final void skipToPreviousSegment(Player player, boolean respectMaxPosition) {
        final MediaSessionCompat.QueueItem item = findCurrentQueueItem(player);
        final ArrayList<Bundle> segments = timedSegments(item);
        final long position = player.getCurrentPosition();
        // Without a started segment there is nothing to go back to.
        int index = segmentIndexAt(segments, position);
        if (index == -1) {
            return;
        }
        final long start = segments.get(index).getLong(SEGMENTS_VALUE_START_OFFSET);
        // Example with starts 0, 60000 and 120000: at 121000 the segment began 1000 earlier,
        // within the 3000 threshold, so playback goes to 60000; at 130000, with the threshold
        // respected, it restarts at 120000. The first segment always restarts.
        if (!(respectMaxPosition && position - start > MAX_POSITION_FOR_SEEK_TO_PREVIOUS) && index > 0) {
            index--;
        }
        // The seek goes through seekWithinWindow and is therefore recorded for undo.
        seekWithinWindow(player, item.getQueueId(),
            segments.get(index).getLong(SEGMENTS_VALUE_START_OFFSET));
    }

    public final void skipToNextWindow(Player player) {
        if (player.hasNext()) {
            // Goes to the next window's default position and records the seek for undo; on the
            // last window nothing happens.
            seekTo(player, player.getNextWindowIndex(), C.TIME_UNSET, true);
        }
    }

    public final void skipToPreviousWindow(Player player, boolean respectMaxPosition) {
        if (player.getCurrentTimeline().isEmpty()) {
            return;
        }
        // Example: at 5000 with the threshold respected the item restarts at 0; at 2000, or
        // without the threshold, the previous window plays from its default position. With no
        // previous window the item always restarts.
        if (!player.hasPrevious()
            || (respectMaxPosition && player.getCurrentPosition() > MAX_POSITION_FOR_SEEK_TO_PREVIOUS)) {
            seekTo(player, player.getCurrentWindowIndex(), 0L, true);
        } else {
            seekTo(player, player.getPreviousWindowIndex(), C.TIME_UNSET, true);
        }
    }

    /**
     * Skips to the item with the queue id, at the position or where the item starts.
     */
    public final void skipToQueueItem(Player player, long queueId, Long positionMs) {
        final int index = playerPool == null ? -1 : playerPool.indexOfItemId(queueId);
        if (index != -1) {
            seekTo(player, index, positionMs == null ? C.TIME_UNSET : positionMs, true);
        }
    }

    //================================================================================
    // Tasks
    //================================================================================

    /**
     * Keeps the live segment that plays at the position of the entry, and has the service
     * publish it. A new one becomes the entry's segment, from the position on, so that the
     * player's pages show it: the queue is rebuilt with it.
     */
    public final void startUriLookup(long entryId, Duration position, LiveShowLoader.LiveSegment segment) {
        final Context context = contextRef.get();
        // Lookups for any entry but the active one are dropped, since their segment would be
        // published for the wrong item.
        if (cancellationSignal.isCanceled() || entryId != getActiveQueueItemId(player)) {
            return;
        }
        // A change is judged by equals against the stored segment; null never counts as a change.
        final boolean changed = segment != null && !segment.equals(liveSegment);
        liveSegment = segment;
        // The publish is asked for even when the segment is unchanged or null.
        handler.sendEmptyMessage(6);
        // Without a context, or with the same segment, nothing is stored.
        if (context == null || !changed) {
            return;
        }
        // The entry's segments are replaced by this single row, at sort order 0 and starting at
        // the given position, so the item's bundles hold one timed segment.
        final ContentValues values = new ContentValues(7);
        values.put(SegmentColumns.PLAYLIST_ENTRY_ID.columnName(), entryId);
        values.put(SegmentColumns.SORT_ORDER.columnName(), 0);
        values.put(SegmentColumns.START_OFFSET.columnName(), position.toMillis());
        values.put(SegmentColumns.TITLE.columnName(), segment.title);
        values.put(SegmentColumns.ARTIST.columnName(), segment.artist);
        values.put(SegmentColumns.ALBUM.columnName(), segment.album);
        values.put(SegmentColumns.SET_BREAK.columnName(), segment.setBreak);
        final ContentResolver resolver = context.getContentResolver();
        // The delete and the insert run on the thread pool as two separate calls, and message 8
        // follows the insert.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            resolver.delete(ProviderContract.Segments.CONTENT_URI, String.format("%s = ?",
                SegmentColumns.PLAYLIST_ENTRY_ID.columnName()), new String[]{String.valueOf(entryId)});
            resolver.insert(ProviderContract.Segments.CONTENT_URI, values);
            handler.sendEmptyMessage(8);
        });
    }

    /**
     * Writes the player's position to the current entry. Each callback is given the
     * {@link ProviderBatchOps.PlaybackUpdateTask.Parameter} before the task runs.
     */
    public final ProviderBatchOps.PlaybackUpdateTask startTaskWithObserver(Player player, ContentObserver observer,
        Callback... callbacks) {
        final Context context = contextRef.get();
        final long entryId = getActiveQueueItemId(player);
        // Without a context or a current item no task starts and null is returned.
        if (context == null || entryId == MediaSessionCompat.QueueItem.UNKNOWN_ID) {
            return null;
        }
        final ProviderBatchOps.PlaybackUpdateTask.Parameter parameter =
            new ProviderBatchOps.PlaybackUpdateTask.Parameter(entryId);
        // Callbacks run in order on the calling thread and may fill in the parameter before the
        // task gets it.
        for (Callback callback : callbacks) {
            callback.invokeCallback(parameter);
        }
        final ProviderBatchOps.PlaybackUpdateTask task =
            new ProviderBatchOps.PlaybackUpdateTask(context, cancellationSignal, observer);
        return (ProviderBatchOps.PlaybackUpdateTask) task.execute(parameter);
    }

    /**
     * Loads the segments of the entry again; the service rebuilds the session queue when they are
     * stored.
     */
    public final SegmentsUpdateTask loadSegments(long entryId, Duration position, LiveShowLoader.LiveSegment segment) {
        final Context context = contextRef.get();
        if (context == null) {
            return null;
        }
        final SegmentsUpdateTask task = new SegmentsUpdateTask(context, cancellationSignal, null);
        task.position = position;
        // forceRefresh makes the entry be fetched whatever the flags say.
        task.forceRefresh = true;
        // The stored count reaches the service handler as message 8.
        task.setCallback(handler, 8);
        return (SegmentsUpdateTask) task.execute(entryId);
    }

    //================================================================================
    // Commands
    //================================================================================

    @Override
    public String[] getCommands() {
        // The controller commands this navigator claims; the restart, skip to segment and skip to
        // queue item actions are not among them.
        return new String[]{COMMAND_SKIP_TO_NEXT_WINDOW, COMMAND_SKIP_TO_PREVIOUS_WINDOW,
            SKIP_TO_NEXT_SEGMENT, SKIP_TO_PREVIOUS_SEGMENT, SEEK_TO, COMMAND_GET_SEEK_HISTORY,
            SKIP_TO_SEGMENT_BY_ID, UPDATE_PLAYLIST_ENTRY_ART};
    }

    @Override
    public void onCommand(Player player, String command, Bundle extras, ResultReceiver cb) {
        // The context may be gone; only the commands that start tasks need it.
        final Context context = contextRef.get();
        if (COMMAND_SKIP_TO_NEXT_WINDOW.equals(command)) {
            skipToNextWindow(player);
        } else if (COMMAND_SKIP_TO_PREVIOUS_WINDOW.equals(command)) {
            // A null bundle or a missing flag respects the restart threshold.
            skipToPreviousWindow(player, extras == null
                || extras.getBoolean(RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, true));
        } else if (SKIP_TO_NEXT_SEGMENT.equals(command)) {
            skipToNextSegment(player);
        } else if (SKIP_TO_PREVIOUS_SEGMENT.equals(command)) {
            skipToPreviousSegment(player, extras == null
                || extras.getBoolean(RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, true));
        } else if (SEEK_TO.equals(command)) {
            // The command is dropped without extras or without the offset key.
            if (extras == null || new MissingKeyFilter(extras).test(POSITION_OFFSET)) {
                return;
            }
            // Only an ExoPlayer takes the tolerances, and they stay set for later seeks until the
            // next SEEK_TO changes them.
            if (player instanceof ExoPlayer) {
                ((ExoPlayer) player).setSeekParameters(new SeekParameters(
                    extras.getLong(SEEK_PARAMETER_TOLERANCE_BEFORE, 0L),
                    extras.getLong(SEEK_PARAMETER_TOLERANCE_AFTER, 0L)));
            }
            // POSITION_OFFSET is used as the absolute position within the current window.
            seekTo(player, player.getCurrentWindowIndex(), extras.getLong(POSITION_OFFSET),
                extras.getBoolean(CAN_UNDO, true));
        } else if (COMMAND_GET_SEEK_HISTORY.equals(command)) {
            // Without a receiver the history is not sent; with one it goes back oldest first, with
            // result code 0.
            if (cb != null) {
                final Bundle result = new Bundle(1);
                result.putParcelableArray(SEEK_HISTORY_ENTRIES, seekHistory.toArray(new SeekHistoryEntry[0]));
                cb.send(0, result);
            }
        } else if (SKIP_TO_SEGMENT_BY_ID.equals(command)) {
            // The segment id is required; its row is loaded in the background and the seek happens
            // in PlaylistEntryHandler.
            if (context == null || extras == null || new MissingKeyFilter(extras).test(EXTRA_SEGMENT_ID)) {
                return;
            }
            final EntryLoadTask task = new EntryLoadTask(context, cancellationSignal);
            task.player = player;
            // The offset into the segment; missing means its start.
            task.position = Duration.ofMillis(extras.getLong(EXTRA_POSITION, 0L));
            // The stage's ordinal serves as the message what.
            task.setCallback(entryHandler, QueryStage.ON_POST_EXECUTE_QUERY_SEGMENT.ordinal());
            task.execute(extras.getLong(EXTRA_SEGMENT_ID));
        } else if (UPDATE_PLAYLIST_ENTRY_ART.equals(command)) {
            if (context == null || extras == null || new MissingKeyFilter(extras).test(PLAYLIST_ENTRY_ID)) {
                return;
            }
            final ArtUpdateTask task = new ArtUpdateTask(context, cancellationSignal, null);
            // The whole extras bundle goes to the task, which reads the entry id, the fallback art
            // and the overwrite flag from it.
            task.execute(extras);
        }
    }

    /**
     * Applies a loaded queue to the session, unless a newer load replaced it.
     */
    public final class QueueHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            final QueueLoadTask.QueueResult result = (QueueLoadTask.QueueResult) msg.obj;
            // A canceled signal means a newer rebuild started, and a different pool means the
            // player's queue changed; either way the result is stale and dropped.
            if (result == null || result.signal.isCanceled() || result.queue != playerPool) {
                return true;
            }
            mediaSession.setQueue(result.items);
            mediaSession.setQueueTitle(result.queue.title);
            // The service publishes the state and metadata for the new queue.
            handler.sendEmptyMessage(6);
            // A live segment held back until the queue existed is now posted with the metadata
            // message id.
            if (pendingLiveSegment != null) {
                handler.obtainMessage(MetadataHandler.ID, pendingLiveSegment).sendToTarget();
                pendingLiveSegment = null;
            }
            return true;
        }
    }

    //================================================================================
    // Nested types
    //================================================================================

    /**
     * Stages of the queries whose results go to {@link PlaylistEntryHandler}; the ordinal is the
     * message what.
     */
    public enum QueryStage {
        ON_POST_EXECUTE_QUERY_SEGMENT
    }

    /**
     * Loads the queue item of each entry id.
     */
    public static final class QueueLoadTask extends ContextTask<Long, Void, Void> {
        /**
         * Compared by identity with playerPool when QueueHandler gets the result.
         */
        public PlaylistQueue queue;

        public QueueLoadTask(Context context, CancellationSignal signal) {
            super(context, signal);
        }

        public static final class QueueResult {
            public final PlaylistQueue queue;
            public final List<MediaSessionCompat.QueueItem> items;
            public final CancellationSignal signal;

            public QueueResult(PlaylistQueue queue, List<MediaSessionCompat.QueueItem> items,
                CancellationSignal signal) {
                this.queue = queue;
                this.items = items;
                this.signal = signal;
            }
        }

        @Override
        public Void doInBackground(Long... ids) {
            final Context context = getContext();
            // Without a context the load stops and nothing is delivered.
            if (context == null) {
                return null;
            }
            final ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>(ids.length);
            try {
                for (Long id : ids) {
                    // Null ids and -1, the id given to an item without one, get no queue item.
                    if (id == null || id == -1L) {
                        continue;
                    }
                    final MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                    final Bundle extras = new Bundle();
                    queryEpisodeValues(builder, extras, context, cancellationSignal, id, null);
                    // Segments are added after the entry values, into the same extras, before the
                    // item is built.
                    fillSegmentBundle(extras, context.getContentResolver(), cancellationSignal, id);
                    builder.setExtras(extras);
                    // The entry id becomes the queue id, which the other methods rely on.
                    items.add(new MediaSessionCompat.QueueItem(builder.build(), id));
                }
            } catch (OperationCanceledException e) {
                // A canceled load delivers nothing, so the session keeps its previous queue.
                return null;
            }
            // The signal sent along is this task's own, the one rebuildQueue made, so a later
            // rebuild can mark this result stale.
            deliverResult(new QueueResult(queue, Collections.unmodifiableList(items), cancellationSignal));
            return null;
        }
    }

    /**
     * Loads one segment row, handing it with this task to {@link PlaylistEntryHandler}, which
     * seeks the player to the segment start plus {@link #position}.
     */
    public static final class EntryLoadTask extends ContextTask<Long, Void, Void> {
        public Player player;
        public Duration position = Duration.ZERO;

        public EntryLoadTask(Context context, CancellationSignal signal) {
            super(context, signal);
        }

        @Override
        public Void doInBackground(Long... ids) {
            final Context context = getContext();
            if (context == null || ids.length == 0) {
                return null;
            }
            // The segment id is the row id under the segments uri.
            final Uri uri = ContentUris.withAppendedId(ProviderContract.Segments.CONTENT_URI, ids[0]);
            // Enough for the handler to find the entry and the seek target.
            final String[] projection = {SegmentColumns.PLAYLIST_ENTRY_ID.qualifiedName(),
                SegmentColumns.START_OFFSET.qualifiedName(), SegmentColumns.SORT_ORDER.qualifiedName()};
            ContentValues values = null;
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null,
                cancellationSignal)) {
                if (cursor != null && cursor.moveToFirst()) {
                    values = CursorUtils.cursorToContentValues(cursor, null);
                }
            } catch (OperationCanceledException e) {
                return null;
            }
            // values is null when the segment row is gone; the handler also gets the task, for its
            // player and position.
            deliverResult(Pair.create(values, this));
            return null;
        }
    }

    /**
     * Fetches the segments of playlist entries from the station and stores them. With
     * {@link Flag#SEGMENTS_NEVER_UPDATED} only entries whose segments were never stored are
     * fetched, unless {@link #forceRefresh} is set.
     */
    public static final class SegmentsUpdateTask extends ContextTask<Long, Void, Integer> {
        public enum Flag {
            /** Only entries that are streams. */
            STREAM,
            SEGMENTS_NEVER_UPDATED
        }

        /**
         * An empty set puts no condition on entries, since allMatch over no flags is true.
         */
        public EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
        public boolean interactive = true;
        public boolean forceRefresh;
        /** Whether observers of the segments are told about the change. */
        public boolean refresh = true;
        public Callback progressListener;
        public Duration position;
        public Duration mediaBrowserPosition;
        /** Finished once the task is done. */
        public BroadcastReceiver.PendingResult pendingResult;

        public SegmentsUpdateTask(Context context, CancellationSignal signal, ContentObserver observer) {
            super(context, signal, observer);
        }

        public void setFlags(EnumSet<Flag> flags) {
            this.flags = flags;
        }

        @Override
        public Integer doInBackground(Long... entryIds) {
            final Context context = getContext();
            if (context == null) {
                return null;
            }
            final ContentResolver resolver = context.getContentResolver();
            int updated = 0;
            try {
                // Entries are handled one by one; one that gives no url or no segment list is
                // skipped and not counted.
                for (Long entryId : entryIds) {
                    if (entryId == null) {
                        continue;
                    }
                    final HttpUrl url = segmentsUrl(resolver, entryId);
                    if (url == null) {
                        continue;
                    }
                    // Each entry is fetched synchronously on this thread through the parser's
                    // loadInBackground.
                    final Object result = new SegmentsParser(context, url,
                        SegmentsParser.PlaylistType.ARCHIVE).loadInBackground();
                    if (!(result instanceof SegmentsParser.SegmentList)) {
                        continue;
                    }
                    // Checked after the fetch, so a cancel during the download stores nothing for
                    // that entry.
                    throwIfCanceled();
                    storeSegments(resolver, entryId, ((SegmentsParser.SegmentList) result).segments);
                    updated++;
                    if (progressListener != null) {
                        // Called from doInBackground with the entry id after each stored entry.
                        progressListener.invokeCallback(entryId);
                    }
                }
            } catch (OperationCanceledException e) {
                // A cancel returns null; entries stored before it are kept, without a change
                // notification.
                return null;
            }
            // Observers hear once for the whole run, and only when something was stored and
            // refresh is set.
            if (updated > 0 && refresh) {
                resolver.notifyChange(ProviderContract.Segments.CONTENT_URI, observer);
                resolver.notifyChange(ProviderContract.PlaylistEntries.CONTENT_URI, observer);
            }
            return updated;
        }

        /**
         * The url of the entry's segments, or null when there is nothing to fetch.
         */
        public final HttpUrl segmentsUrl(ContentResolver resolver, long entryId) {
            final Uri uri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId);
            final String[] projection = {PlaylistEntryColumns.ARCHIVE_ID.columnName(),
                PlaylistEntryColumns.EPISODE_ID.columnName(), PlaylistEntryColumns.SEGMENTS_URL.columnName(),
                PlaylistEntryColumns.DATE_SEGMENTS_UPDATED.columnName()};
            try (Cursor cursor = resolver.query(uri, projection, null, null, null, cancellationSignal)) {
                // A missing entry gives null and is skipped.
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                final ContentValues values = CursorUtils.cursorToContentValues(cursor, null);
                // An entry is fetched when it meets every flag.
                if (!forceRefresh && !Stream.of(flags).allMatch(new UnsyncedEpisodePredicate(values))) {
                    return null;
                }
                final String segmentsUrl = values.getAsString(PlaylistEntryColumns.SEGMENTS_URL.columnName());
                // A stored segments url is used first; otherwise one is built from the episode id,
                // and an entry with neither gives null.
                if (!TextUtils.isEmpty(segmentsUrl)) {
                    return HttpUrl.parse(segmentsUrl);
                }
                final Integer episodeId = values.getAsInteger(PlaylistEntryColumns.EPISODE_ID.columnName());
                return episodeId == null ? null : SegmentsParser.buildStarttimesRequest(episodeId).build();
            }
        }

        /**
         * Replaces the segments of the entry and stamps the entry's update time.
         */
        public final void storeSegments(ContentResolver resolver, long entryId, List<SegmentsParser.Segment> segments) {
            // Room for the delete, one insert per segment and the entry update.
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>(segments.size() + 2);
            operations.add(ContentProviderOperation.newDelete(ProviderContract.Segments.CONTENT_URI)
                .withSelection(String.format("%s = ?", SegmentColumns.PLAYLIST_ENTRY_ID.columnName()),
                    new String[]{String.valueOf(entryId)})
                .build());
            for (int i = 0; i < segments.size(); i++) {
                final SegmentsParser.Segment segment = segments.get(i);
                final ContentValues values = new ContentValues(7);
                values.put(SegmentColumns.PLAYLIST_ENTRY_ID.columnName(), entryId);
                // The sort order is the segment's place in the parsed list.
                values.put(SegmentColumns.SORT_ORDER.columnName(), i);
                // A segment without a start offset is stored untimed, so timedSegments leaves it
                // out.
                if (segment.startOffset != null) {
                    values.put(SegmentColumns.START_OFFSET.columnName(), segment.startOffset.toMillis());
                }
                values.put(SegmentColumns.TITLE.columnName(), segment.title);
                values.put(SegmentColumns.ARTIST.columnName(), segment.artist);
                values.put(SegmentColumns.ALBUM.columnName(), segment.album);
                values.put(SegmentColumns.SET_BREAK.columnName(), segment.setBreak);
                operations.add(ContentProviderOperation.newInsert(ProviderContract.Segments.CONTENT_URI)
                    .withValues(values).build());
            }
            // The entry's segment update time is stamped in the same batch as the segments.
            operations.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI, entryId))
                .withValue(PlaylistEntryColumns.DATE_SEGMENTS_UPDATED.columnName(), Instant.now().toEpochMilli())
                .build());
            try {
                // The provider applies the batch in order: delete, inserts, then the stamp.
                resolver.applyBatch("com.dalrato.wfmu.provider", operations);
            } catch (RemoteException | OperationApplicationException e) {
                // The old segments stay.
            }
        }

        @Override
        public void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The broadcast's pending result is finished before the result is delivered, and only
            // once.
            if (pendingResult != null) {
                pendingResult.finish();
                pendingResult = null;
            }
            deliverResult(result);
        }
    }

    /**
     * Sets the art of a playlist entry to the fallback art of the command extras. Without
     * {@link #CAN_OVERWRITE_ART_URI} only an entry without art gets it.
     */
    public static final class ArtUpdateTask extends ContextTask<Bundle, Void, Integer> {
        /**
         * Told about art updates; implementations override what they need.
         */
        public interface ArtUriCallback {
        }

        public ArtUpdateTask(Context context, CancellationSignal signal, ContentObserver observer) {
            super(context, signal, observer);
        }

        @Override
        public Integer doInBackground(Bundle... args) {
            final Context context = getContext();
            if (context == null || args.length == 0) {
                return null;
            }
            final Bundle extras = args[0];
            final Uri fallback = extras.getParcelable(FALLBACK_ART_URI);
            // Without fallback art nothing changes and the count is 0; without a context the
            // result is null.
            if (fallback == null) {
                return 0;
            }
            final Uri uri = ContentUris.withAppendedId(ProviderContract.PlaylistEntries.CONTENT_URI,
                extras.getLong(PLAYLIST_ENTRY_ID));
            // With overwrite off, the update matches the row only while its art is null, so
            // existing art survives.
            final String selection = extras.getBoolean(CAN_OVERWRITE_ART_URI, true) ? null
                : String.format("%s IS NULL", PlaylistEntryColumns.ART_URI.columnName());
            final ContentValues values = new ContentValues(1);
            values.put(PlaylistEntryColumns.ART_URI.columnName(), fallback.toString());
            final int count = context.getContentResolver().update(uri, values, selection, null);
            // Observers are told only when a row changed.
            if (count > 0) {
                context.getContentResolver().notifyChange(uri, observer);
            }
            return count;
        }
    }

    /**
     * Turns the stream metadata of the player, and the ICY metadata that the stream's data source
     * reads, into live segments, posted to the service handler.
     */
    public static final class MetadataHandler implements MetadataOutput, NetworkAwareTransferListener {
        /** The service handler message the live segments are posted with. */
        public static final int ID = 17;

        public final Handler handler;

        public MetadataHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onMetadata(Metadata metadata) {
            // The raw Stream that MetadataItemsMapper returns for the metadata is walked to its
            // end.
            final Iterator segments =
                ((Stream) MetadataItemsMapper.INSTANCE.apply(metadata)).iterator();
            // Only the last segment of a metadata batch is posted; earlier ones are overwritten in
            // the loop.
            Object last = null;
            while (segments.hasNext()) {
                last = segments.next();
            }
            if (last != null) {
                // The segment goes to the service handler as message ID.
                handler.obtainMessage(ID, last).sendToTarget();
            }
        }

        @Override
        public void onMetadataChanged(DataSource source, Metadata metadata) {
            // Metadata from the data source takes the same path as the player's.
            onMetadata(metadata);
        }

        /**
         * The transfer and network callbacks are not needed here and do nothing.
         */
        @Override
        public void onStreamStarted(DataSource source) {
        }

        @Override
        public void onNetworkChanged(DataSource source, NetworkInfo networkInfo) {
        }

        @Override
        public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }

        @Override
        public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred) {
        }

        @Override
        public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        }
    }

    /**
     * Where playback was before a seek.
     */
    public static final class SeekHistoryEntry implements Parcelable {
        public static final Creator<SeekHistoryEntry> CREATOR = new Creator<SeekHistoryEntry>() {
            @Override
            public SeekHistoryEntry createFromParcel(Parcel in) {
                // Fields are read in the order writeToParcel writes them: queue id, position in
                // milliseconds, time in epoch milliseconds.
                return new SeekHistoryEntry(in.readLong(), Duration.ofMillis(in.readLong()),
                    Instant.ofEpochMilli(in.readLong()));
            }

            @Override
            public SeekHistoryEntry[] newArray(int size) {
                return new SeekHistoryEntry[size];
            }
        };

        /**
         * The entry id of the item, checked against playerPool on undo.
         */
        public final long queueId;
        public final Duration position;
        public final Instant time;

        public SeekHistoryEntry(long queueId, Duration position, Instant time) {
            this.queueId = queueId;
            this.position = position;
            this.time = time;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Millisecond precision: finer parts of the position and time are lost in the parcel.
            dest.writeLong(queueId);
            dest.writeLong(position.toMillis());
            dest.writeLong(time.toEpochMilli());
        }
    }
}
