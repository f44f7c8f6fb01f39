/*
 * Runs audio playback for media browser clients. It builds one ExoPlayer whose network reads and
 * in-stream titles feed a main-thread handler, and it joins that player to a media session through
 * the session connector, which adds queue navigation, preparation, a sleep timer and custom
 * actions. Playback starts in prepareAndPlay and flows to buildMetadata, which merges the queue
 * item, the timed segment at the position and any live segment into the published metadata, reuses
 * or reloads the art, tells Last.fm and writes the history. Player events, provider changes,
 * segment player messages and finished background tasks all meet on the handler as HandlerMessage
 * ordinals. The shared cancellation signal is cancelled in onDestroy to stop late work, and
 * updateNotification chooses the foreground state after every metadata or state change.
 */
package com.dalrato.wfmu.service.media.browser;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.AudioManagerCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.preference.PreferenceManager;

import app.archive.segments.ProviderBatchOps;
import app.browser.support.ApicFrameFilter;
import app.browser.support.ArrayElementAccessor;
import app.browser.support.ArtworkLoaderFunction;
import app.browser.support.BrowsableItemMapper;
import app.browser.support.CancellationSignalArray;
import app.browser.support.EffectChainFactory;
import app.browser.support.ElementStreamMapper;
import app.browser.support.FirstIntegerMapper;
import app.browser.support.HasDataFilter;
import app.browser.support.Id3FrameMapper;
import app.browser.support.MaxTimestampFilter;
import app.browser.support.MediaTreeProvider;
import app.browser.support.MetadataBitmapReader;
import app.browser.support.NoMatchIndexFilter;
import app.browser.support.PlaybackMessageHandler;
import app.browser.support.PlaybackStateLookup;
import app.browser.support.RoundedBitmapMapper;
import app.browser.support.SecondElementExtractor;
import app.browser.support.SeekPositionMapper;
import app.browser.support.ThumbnailLoader;
import app.browser.support.WifiLockAcquirer;
import app.constants.IntentKeys;
import app.episode.MediaPlaybackCallback;
import app.episode.MediaSessionCallback;
import app.episode.PlayerCallback;
import app.episode.PositionUpdateCallback;
import app.episode.SleepTimer;
import app.history.EpisodeHistoryTask;
import app.feed2.ChannelListParser;
import app.feed2.LiveShowLoader;
import app.json.LastFmUtil;
import app.media.customactions.SkipToNextSegmentCustomAction;
import app.media.customactions.SkipToNextWindowCustomAction;
import app.media.customactions.SkipToPreviousSegmentCustomAction;
import app.media.customactions.SkipToPreviousWindowCustomAction;
import app.media.customactions.SkipToQueueItemCustomAction;
import app.media.customactions.SkipToSegmentCustomAction;
import app.media.customactions.UndoSeekCustomAction;
import app.metadata.WfmuMetadataEntry;
import app.playlist.queue.PlaylistQueue;
import app.playlist.queue.QueueItemSource;
import app.session.SessionConnector;
import app.stream.HttpDataSourceFactory;
import app.util.AppHelpers;
import app.util2.PlaybackState;
import app.util2.ThreeTenParcelables;

import com.annimon.stream.IntPair;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.bumptech.glide.request.RequestOptions;
import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;
import com.einzelcode.woofmoo.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import okhttp3.Call;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * The playback service. It owns the player and the media session, plays the queue that
 * {@link MediaPlaybackCallback} stores for the session's prepare and play-from actions, publishes
 * the metadata of the current item and segment, and shows the transport notification while there
 * is something to play. Work that comes back from tasks and observers goes through
 * {@link #handler}, whose messages are the {@link HandlerMessage} ordinals.
 */
public final class PlayerMediaBrowserService extends MediaBrowserServiceCompat {
    /**
     * Used as the tag of both the wifi lock and the media session.
     */
    public static final String TAG = "PlayerMediaBrowserService";

    /**
     * Ordinals are the what values of {@link #handler}; {@link PlaybackMessageHandler} dispatches
     * on them, so the order must not change.
     */
    public enum HandlerMessage {
        ON_POST_EXECUTE_LOAD_MEDIA_INFO,
        /**
         * scheduleCastLiveUpdate removes any pending copy of this message before sending it again,
         * so only one poll is ever queued.
         */
        UPDATE_CAST_LIVE_SEGMENT,
        ON_POST_EXECUTE_LOAD_TRACK,
        PREPARE_QUEUE,
        UPDATE_METADATA,
        REFRESH_SESSION_CONNECTOR,
        /**
         * Posted by PlayerListener on every position discontinuity and every timeline change.
         */
        REFRESH_SESSION,
        STOP,
        INVALIDATE_QUEUE,
        SET_STOP_TIME,
        /**
         * This and the other two change messages come from onProviderChange, with the row id as a
         * Long, or null when the uri names no single row.
         */
        ON_PLAYLIST_CHANGED,
        ON_POST_EXECUTE_QUERY_PLAYLISTS,
        ON_PLAYLIST_ENTRY_CHANGED,
        ON_POST_EXECUTE_QUERY_PLAYLIST_MEMBERSHIP,
        ON_SEGMENT_CHANGED,
        ON_POST_EXECUTE_QUERY_SEGMENTS,
        ON_QUEUE_TITLE_CHANGED,
        ON_LIVE_SEGMENT,
        /**
         * The callback message of the thumbnail loader that loadMetadataArt starts.
         */
        ON_POST_EXECUTE_LOAD_ART,
        /**
         * Sent by seekListener with the SegmentTransitionPayload of the segment just reached as
         * its obj.
         */
        ON_SEGMENT_TRANSITION,
        /**
         * The result message of every submitScrobbles call, both for cached scrobbles and for
         * single segments.
         */
        ON_POST_EXECUTE_SCROBBLE,
        /**
         * Sent once from onCreate, after the session is active.
         */
        SCROBBLE_CACHED_TRACKS
    }

    /**
     * What the queue preparation hands to the service: the playlist to play, the entry to start
     * with and where in it.
     */
    public static final class SegmentTiming {
        /** The playlist id. */
        public final long startMillis;
        /** The playlist entry id. */
        public final long durationMillis;
        public final Duration offset;

        /**
         * Keeps the three values exactly as given; nothing here checks offset for null or the
         * longs for range.
         */
        public SegmentTiming(long startMillis, long durationMillis, Duration offset) {
            this.startMillis = startMillis;
            this.durationMillis = durationMillis;
            this.offset = offset;
        }
    }

    /**
     * The payload of the player message sent when playback reaches a segment.
     */
    public static final class SegmentTransitionPayload {
        /**
         * The segment's start offset within the window, taken from SEGMENTS_VALUE_START_OFFSET in
         * scheduleSegmentMessages.
         */
        public final Duration segmentOffset;
        /**
         * Index into the timed segments of the current item; seekListener scrobbles the index
         * minus one, so reaching segment 0 passes -1, which scrobbleSegment rejects.
         */
        public final int segmentIndex;

        public SegmentTransitionPayload(Duration segmentOffset, int segmentIndex) {
            this.segmentOffset = segmentOffset;
            this.segmentIndex = segmentIndex;
        }
    }

    /** Session extras key of the instant at which the current item began, as a bundle. */
    public static final String EXTRA_INITIAL_PLAYBACK_TIME =
        TextUtils.join(".", new String[]{IntentKeys.extraKey, "INITIAL_PLAYBACK_TIME"});
    /** Session event sent when playback reaches another segment. */
    public static final String SEGMENT_TRANSITION_ACTION =
        TextUtils.join(".", new String[]{IntentKeys.mediaSessionEventKey, "SEGMENT_TRANSITION"});
    /**
     * The scrobble array rides in the extras under this key, so the ON_POST_EXECUTE_SCROBBLE
     * handling can see which scrobbles the result belongs to.
     */
    public static final String KEY_SCROBBLES =
        TextUtils.join(".", new String[]{IntentKeys.extraKey, "SCROBBLES"});
    /**
     * Extras key of the string array that tells the art result which metadata bitmap keys it
     * fills.
     */
    public static final String KEY_METADATA_BITMAP =
        TextUtils.join(".", new String[]{IntentKeys.extraKey, "METADATA_BITMAP"});
    public static final String KEY_NOTIFICATION_CORNER_CROP_RADIUS =
        TextUtils.join(".", new String[]{IntentKeys.mediaMetadataKey, "NOTIFICATION_CORNER_CROP_RADIUS"});
    /**
     * Holds the queue id inside the metadata, so buildMetadata can tell whether the previous
     * metadata was for the same queue item before it reuses the art.
     */
    public static final String METADATA_KEY_QUEUE_ID =
        TextUtils.join(".", new String[]{IntentKeys.mediaMetadataKey, "QUEUE_ID"});

    /** The pictures of the stream's ID3 tags that may be its art, the best first. */
    public static final List<PlaybackState> SUPPORTED_COVER_TYPES = Collections.unmodifiableList(Arrays.asList(
        PlaybackState.COVER_FRONT, PlaybackState.MEDIA, PlaybackState.COVER_BACK, PlaybackState.OTHER));

    /** The metadata keys of the art loaded as bitmaps. */
    public static final String[] METADATA_BITMAP_KEYS =
        {MediaMetadataCompat.METADATA_KEY_ALBUM_ART, MediaMetadataCompat.METADATA_KEY_ART};

    /**
     * onGetRoot returns this id to every client, and onLoadChildren appends the session queue only
     * for this id.
     */
    public static final String ROOT_ID = "__ROOT__";
    /**
     * One id for startForeground, notify and cancel, so the foreground notification and the paused
     * one are the same entry.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * The channel is created lazily by buildNotification on API 26 and up, the first time it is
     * missing.
     */
    public static final String NOTIFICATION_CHANNEL_ID =
        TextUtils.join(".", new String[]{IntentKeys.notificationChannelKey, "TRANSPORT"});

    /**
     * One signal shared with the callbacks and tasks the service starts; once onDestroy cancels
     * it, onProviderChange drops changes and prepareAndPlay only closes the queue it is given.
     */
    public CancellationSignal cancellationSignal;
    /**
     * Runs on the main looper, so every HandlerMessage is handled on the main thread with the rest
     * of the service state.
     */
    public Handler handler;
    public MediaSessionCompat mediaSession;
    public SimpleExoPlayer player;
    /**
     * Also a player listener; onDestroy uses its audio manager and focus request to abandon audio
     * focus.
     */
    public PlayerCallback audioFocus;
    /**
     * Holds playerPool, liveSegment and pendingLiveSegment, which prepareAndPlay and refreshQueue
     * replace; the service closes a queue it drops.
     */
    public MediaSessionCallback mediaSourceHelper;
    public SessionConnector mediaSessionConnector;
    /** Makes the queue items of new playlist queues. */
    public QueueItemSource.Factory notifier;
    /**
     * Null when no WifiManager was available. It is not reference counted, so one release undoes
     * any number of acquisitions.
     */
    public WifiManager.WifiLock wifiLock;
    /** Gets the segment transition messages of the player. */
    public PlayerMessage.Target seekListener;
    /**
     * The pending segment messages of the current window; they must be cancelled whenever the
     * queue or the window changes, or messages for the old item would fire transitions against the
     * new one.
     */
    public final ArrayList<PlayerMessage> segmentMessages = new ArrayList<>();
    /**
     * Null means nothing to show, and updateNotification then removes the notification.
     */
    public MediaMetadataCompat currentMetadata;
    /** Set while the published metadata no longer matches the current item. */
    public boolean metadataDirty;
    /**
     * One entry per key of METADATA_BITMAP_KEYS, holding the signal of the art load still running
     * for it; a new load replaces the entry and cancels the old signal.
     */
    public final ArrayMap<String, CancellationSignal> artLoadSignals = new ArrayMap<>();
    /** Watches the playlists, entries and segments of the provider. */
    public ContentObserver mediaStoreObserverB;
    public final PlayerListener playerListener = new PlayerListener();
    public final MediaTreeProvider mediaTree = new MediaTreeProvider();
    /** The picture of the stream's ID3 tags, as its bytes, or null. */
    public byte[] streamArt;
    /**
     * Whether startForeground is in effect, so updateNotification calls startForeground and
     * stopForeground only when this changes.
     */
    public boolean foreground;

    /**
     * Puts the description of a queue item into the metadata builder, with the segment that
     * plays at the position. The search starts at the segment index hint; the index found is
     * returned, or null when the position is in no segment.
     */
    public static Integer putDescriptionMetadata(MediaMetadataCompat.Builder builder,
        MediaDescriptionCompat description, Duration position, int segmentIndexHint) {
        // Title and subtitle fill the display fields and also the album, title and artist
        // defaults, which a matching segment may then replace.
        final CharSequence title = description.getTitle();
        final CharSequence subtitle = description.getSubtitle();
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, description.getMediaId());
        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle);
        builder.putText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, description.getDescription());
        builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, title);
        builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, title);
        builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, subtitle);
        // The icon goes into both the display icon and the album art uri; buildMetadata compares
        // the album art uri when it decides whether to keep the art.
        final Uri iconUri = description.getIconUri();
        if (iconUri != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUri.toString());
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUri.toString());
        }

        // Wraps the description in a throwaway queue item with id 0 only so that timedSegments can
        // read the segments from it.
        final List<Bundle> segments = MediaSessionCallback.timedSegments(
            new MediaSessionCompat.QueueItem(description, 0L));
        // With no position or no timed segments, only the item's own fields are set and the caller
        // gets null, so it sees no segment.
        if (position == null || segments.isEmpty()) {
            return null;
        }
        final long positionMs = position.toMillis();
        int index;
        // The hint is taken when its segment starts at or before the position and it is either the
        // last or the next one starts after. For example, with starts 0, 60000 and 120000 ms,
        // position 90000 and hint 1: 60000 <= 90000 and 120000 > 90000, so index 1 is used without
        // a scan. A negative hint always falls through to the scan.
        if (segmentIndexHint >= 0 && segmentIndexHint < segments.size()
            && segments.get(segmentIndexHint).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) <= positionMs
            && (segmentIndexHint + 1 == segments.size()
                || segments.get(segmentIndexHint + 1).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET) > positionMs)) {
            index = segmentIndexHint;
        } else {
            // The last segment that starts at or before the position.
            index = Stream.of(segments).indexed().filter(new MaxTimestampFilter(positionMs))
                .reduce((earlier, later) -> later).map(IntPair::getFirst).orElse(-1);
        }
        // orElse gives -1 when no indexed segment passed the filter; the item's fields then stay
        // as they are and null is returned.
        if (index == -1) {
            return null;
        }
        final Bundle segment = segments.get(index);
        // The segment's row values may be missing; then only the duration below can still change
        // the builder.
        final ContentValues values = segment.getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
        if (values != null) {
            final String segmentTitle = values.getAsString(SegmentColumns.TITLE.columnName());
            final String artist = values.getAsString(SegmentColumns.ARTIST.columnName());
            final String album = values.getAsString(SegmentColumns.ALBUM.columnName());
            // Title and album replace the item's defaults only when present, while the artist is
            // written even when it is null, so it replaces the subtitle default either way.
            if (segmentTitle != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, segmentTitle);
            }
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            if (album != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, album);
            }
        }
        // The segment's duration is set here, but buildMetadata overwrites it with the player's
        // duration whenever that is known and the window is not dynamic.
        if (segment.containsKey(MediaSessionCallback.SEGMENTS_DURATION)) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                segment.getLong(MediaSessionCallback.SEGMENTS_DURATION));
        }
        // buildMetadata treats a non-null index as a named segment and only then calls
        // updateNowPlaying.
        return index;
    }

    //================================================================================
    // Lifecycle
    //================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // A fresh signal for each service instance, handed to every helper created below.
        cancellationSignal = new CancellationSignal();
        // PlaybackMessageHandler dispatches on the HandlerMessage ordinals; the handler also
        // serves the content observer and the posted browse results.
        handler = new Handler(Looper.getMainLooper(), new PlaybackMessageHandler(this));

        final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // A high performance lock, made not reference counted so the acquisitions on every
            // playing event are undone by the single release in onPlayerStateChanged or onDestroy.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
            wifiLock.setReferenceCounted(false);
        }

        // Media buttons go to MediaButtonReceiver; the notification's actions use the same
        // receiver.
        mediaSession = new MediaSessionCompat(this, TAG, new ComponentName(this, MediaButtonReceiver.class), null);
        // The launch intent can be null; then no session activity is set and the notification gets
        // a null content intent from getSessionActivity.
        final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            // PendingIntent needs an explicit mutability flag on Android 12 and up; this one is
            // immutable.
            mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Browser clients reach the session through this token.
        setSessionToken(mediaSession.getSessionToken());

        // The OkHttp client is fetched when a request is made, since the application may still be
        // initialising it.
        final Call.Factory callFactory = request -> WFMUApplication.getHttpClient().newCall(request);
        // The stream's ICY titles go to the same handler as the player's metadata.
        final MediaSessionCallback.MetadataHandler metadataHandler = new MediaSessionCallback.MetadataHandler(handler);
        // Network reads go through the deferred OkHttp call factory and report stream metadata to
        // metadataHandler.
        final HttpDataSourceFactory httpDataSourceFactory =
            new HttpDataSourceFactory(callFactory, null, metadataHandler, null, this);
        // Makes the queue items of new playlist queues; DefaultDataSourceFactory handles
        // non-network uris itself and hands http reads to the factory above.
        notifier = new QueueItemSource.Factory(new DefaultDataSourceFactory(this, httpDataSourceFactory),
            EffectChainFactory.INSTANCE);

        // The false passed with the attributes keeps ExoPlayer from taking audio focus itself,
        // which PlayerCallback does instead. Becoming noisy pauses playback when the output is
        // unplugged, and WAKE_MODE_NETWORK has ExoPlayer hold its own wake and wifi locks while it
        // plays.
        player = new SimpleExoPlayer.Builder(this)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build(), false)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build();
        // Both listeners get every player event; playerListener handles wifi, the notification and
        // positions, and audioFocus handles focus.
        player.addListener(playerListener);
        // The audio focus, and the ducking on its transient loss, go through the player callback.
        audioFocus = new PlayerCallback(this, player);
        player.addListener(audioFocus);

        // Shares the session, the player, the handler and the signal; it serves as the queue
        // navigator and is handed to every custom action.
        mediaSourceHelper = new MediaSessionCallback(this, mediaSession, player, handler, cancellationSignal);
        // Metadata in the media, such as ID3 frames, reaches the same handler as the stream's ICY
        // titles.
        player.addMetadataOutput(metadataHandler);
        // Target of the segment messages, run on the main looper as scheduleSegmentMessages sets
        // it. Reaching segment i scrobbles segment i - 1; for i = 0 that is -1, which
        // scrobbleSegment rejects.
        seekListener = (messageType, payload) -> {
            // The segment before the one reached has played through.
            scrobbleSegment(((SegmentTransitionPayload) payload).segmentIndex - 1);
            // The handler then moves the metadata to the segment just reached.
            handler.obtainMessage(HandlerMessage.ON_SEGMENT_TRANSITION.ordinal(), payload).sendToTarget();
        };

        mediaSessionConnector = new SessionConnector(mediaSession);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Seek increments are stored in seconds, default 5, and made positive with abs; a stored
        // -10 becomes 10000 ms, the same as 10.
        mediaSessionConnector.fastForwardIncrementMs = 1000L * Math.abs(AppHelpers.getIntPreference(preferences,
            getString(R.string.preference_transport_seek_forward_duration_key), 5));
        mediaSessionConnector.rewindIncrementMs = 1000L * Math.abs(AppHelpers.getIntPreference(preferences,
            getString(R.string.preference_transport_seek_back_duration_key), 5));
        // Skip and queue commands from controllers go to mediaSourceHelper.
        mediaSessionConnector.setQueueNavigator(mediaSourceHelper);
        // Prepare and play-from requests go to MediaPlaybackCallback, which shares this handler
        // and signal.
        mediaSessionConnector.setPlaybackPreparer(new MediaPlaybackCallback(this, handler, cancellationSignal));
        // The sleep timer has its own main-looper handler and is registered as a command receiver,
        // so its session commands reach it; onDestroy releases it.
        mediaSessionConnector.sleepTimer = new SleepTimer(mediaSessionConnector, new Handler(Looper.getMainLooper()));
        mediaSessionConnector.addCommandReceiver(mediaSessionConnector.sleepTimer);
        mediaSessionConnector.setCustomActionProviders(
            new SkipToSegmentCustomAction(this, mediaSourceHelper),
            new SkipToPreviousSegmentCustomAction(this, mediaSourceHelper),
            new SkipToNextSegmentCustomAction(this, mediaSourceHelper),
            new SkipToPreviousWindowCustomAction(this, mediaSourceHelper),
            new SkipToNextWindowCustomAction(this, mediaSourceHelper),
            new SkipToQueueItemCustomAction(this, mediaSourceHelper),
            new UndoSeekCustomAction(this, mediaSourceHelper));
        // Connects the connector to the player after the navigator, preparer, timer and actions
        // have all been set.
        mediaSessionConnector.setPlayer(player);

        // Its callbacks run on the handler, on the main thread. Changes the observer itself caused
        // are not delivered to it.
        mediaStoreObserverB = new ContentObserver(handler) {
            @Override
            public boolean deliverSelfNotifications() {
                return false;
            }

            @Override
            public void onChange(boolean selfChange) {
                // The one-argument form forwards a null uri, which onProviderChange ignores.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                onProviderChange(uri);
            }
        };
        // Registered for descendants too, so a change to a single row, such as a playlist id under
        // the playlists uri, also arrives with its full uri.
        for (Uri uri : new Uri[]{ProviderContract.Playlists.CONTENT_URI,
            ProviderContract.PlaylistEntries.CONTENT_URI, ProviderContract.Segments.CONTENT_URI}) {
            getContentResolver().registerContentObserver(uri, true, mediaStoreObserverB);
        }
        // An active session receives media buttons and controller commands.
        mediaSession.setActive(true);
        // Scrobbles kept while Last.fm could not be reached are sent again.
        handler.sendEmptyMessage(HandlerMessage.SCROBBLE_CACHED_TRACKS.ordinal());
    }

    @Override
    public void onDestroy() {
        // Cancelling first stops the tasks and observer callbacks still in flight before the
        // resources below go away.
        cancellationSignal.cancel();
        // Drops every pending message, including results that tasks posted before the cancel.
        handler.removeCallbacksAndMessages(null);
        getContentResolver().unregisterContentObserver(mediaStoreObserverB);
        // Cancels every running art load; CancellationSignalArray gives the signal at each index
        // of the map.
        IntStream.range(0, artLoadSignals.size()).mapToObj(new CancellationSignalArray(artLoadSignals))
            .forEach(signal -> ((CancellationSignal) signal).cancel());
        artLoadSignals.clear();
        // Segment messages are cancelled before the player is released.
        cancelSegmentMessages();
        // The queue the service owns is closed and forgotten.
        if (mediaSourceHelper.playerPool != null) {
            mediaSourceHelper.playerPool.close();
            mediaSourceHelper.playerPool = null;
        }
        mediaSessionConnector.sleepTimer.release();
        // The connector lets go of the player before it is released.
        mediaSessionConnector.setPlayer(null);
        player.removeListener(playerListener);
        // Focus is abandoned with the same manager and request that PlayerCallback used to gain
        // it.
        AudioManagerCompat.abandonAudioFocusRequest(audioFocus.audioManager, audioFocus.focusRequest);
        player.release();
        if (wifiLock != null) {
            wifiLock.release();
        }
        mediaSession.setActive(false);
        mediaSession.release();
        // Removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root and no extras; no package or uid check is made.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // The tree is loaded off the main thread. The root lists the queue after its folders.
        final List<MediaSessionCompat.QueueItem> queue =
            ROOT_ID.equals(parentId) ? mediaSession.getController().getQueue() : null;
        // Detaching lets the result be sent after this method returns; the queue is read first, on
        // the calling thread.
        result.detach();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final ArrayList<MediaBrowserCompat.MediaItem> items =
                new ArrayList<>(mediaTree.loadChildren(this, parentId));
            if (queue != null) {
                for (MediaSessionCompat.QueueItem item : queue) {
                    items.add((MediaBrowserCompat.MediaItem) BrowsableItemMapper.INSTANCE.apply(item.getDescription()));
                }
            }
            // The result is sent back on the main thread through the handler.
            handler.post(() -> result.sendResult(items));
        });
    }

    @Override
    public void onSearch(String query, Bundle extras, Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Same pattern as onLoadChildren: detach, search on the thread pool, then send on the main
        // thread.
        result.detach();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            final List<MediaBrowserCompat.MediaItem> items = mediaTree.search(this, query);
            handler.post(() -> result.sendResult(items));
        });
    }

    /**
     * Passes a change of a playlist, a playlist entry or a segment on to the handler, with the
     * row's id when the uri names one.
     */
    public final void onProviderChange(Uri uri) {
        // A null uri comes from the one-argument onChange, and a cancelled signal means the
        // service is destroyed.
        if (uri == null || cancellationSignal.isCanceled()) {
            return;
        }
        Long id = null;
        final String last = uri.getLastPathSegment();
        // The id is parsed only when the last path segment is all digits; for example, a segments
        // uri ending in 42 gives 42, and the bare segments uri gives null.
        if (last != null && TextUtils.isDigitsOnly(last)) {
            id = ContentUris.parseId(uri);
        }
        final String path = uri.getPath() == null ? "" : uri.getPath();
        // Paths are tested by prefix in this order, so a uri is reported under the first contract
        // path it starts with.
        if (path.startsWith(ProviderContract.Playlists.CONTENT_URI.getPath())) {
            handler.obtainMessage(HandlerMessage.ON_PLAYLIST_CHANGED.ordinal(), id).sendToTarget();
        } else if (path.startsWith(ProviderContract.PlaylistEntries.CONTENT_URI.getPath())) {
            handler.obtainMessage(HandlerMessage.ON_PLAYLIST_ENTRY_CHANGED.ordinal(), id).sendToTarget();
        } else if (path.startsWith(ProviderContract.Segments.CONTENT_URI.getPath())) {
            handler.obtainMessage(HandlerMessage.ON_SEGMENT_CHANGED.ordinal(), id).sendToTarget();
        }
    }

    //================================================================================
    // Playback
    //================================================================================

    /**
     * Plays the queue from the item at the index, at the offset or else where the item starts.
     */
    public final void prepareAndPlay(PlaylistQueue queue, int index, Duration offset) {
        // After onDestroy the queue is only closed, since nothing would own it.
        if (cancellationSignal.isCanceled()) {
            queue.close();
            return;
        }
        // The old queue is closed unless the same queue is prepared again, which must stay open.
        final PlaylistQueue previous = mediaSourceHelper.playerPool;
        if (previous != null && previous != queue) {
            previous.close();
        }
        mediaSourceHelper.playerPool = queue;
        // Live segment state belongs to the old queue and would otherwise show in the new
        // metadata.
        mediaSourceHelper.liveSegment = null;
        mediaSourceHelper.pendingLiveSegment = null;
        // Marks the metadata stale until the handler builds it for the new item.
        metadataDirty = true;
        // Pending segment messages belong to the old timeline.
        cancelSegmentMessages();
        // Once the media source is set and prepared, the player starts from the window's default
        // position unless the seek below moves it.
        player.setMediaSource(queue.queue);
        player.prepare();
        // An index outside the queue means no seek; for example, index 3 in a queue of 3 plays
        // from the default start.
        if (index >= 0 && index < queue.queue.getSize()) {
            // Only a positive offset seeks inside the item; a null, zero or negative offset starts
            // the window at its default position.
            if (offset != null && !offset.isNegative() && !offset.isZero()) {
                player.seekTo(index, offset.toMillis());
            } else {
                player.seekToDefaultPosition(index);
            }
        }
        // Called after the seek, so the start instant takes the new position into account; an
        // offset of 90 s gives an instant 90 s before now.
        setInitialPlaybackTime();
        mediaSessionConnector.invalidateMediaSessionQueue();
        mediaSessionConnector.refresh();
        // As on the cast path, the segments of the entry are loaded; the queue is rebuilt with them.
        mediaSourceHelper.loadSegments(mediaSourceHelper.queueIdAt(index), Duration.ZERO, null);
    }

    /**
     * Stops playback and drops the queue.
     */
    public final void refreshQueue() {
        // Segment messages are cancelled before the player stops and its items are cleared.
        cancelSegmentMessages();
        player.stop();
        player.clearMediaItems();
        final PlaylistQueue queue = mediaSourceHelper.playerPool;
        // playerPool is nulled before the old queue is closed, so nothing reads a closed queue
        // through it.
        mediaSourceHelper.playerPool = null;
        mediaSourceHelper.liveSegment = null;
        if (queue != null) {
            queue.close();
        }
        // With the player now empty, the session queue is rebuilt from it.
        mediaSourceHelper.rebuildQueue(player);
        // Null metadata makes updateMetadata remove the notification and leave the foreground.
        currentMetadata = null;
        metadataDirty = false;
        updateMetadata();
        mediaSessionConnector.refresh();
    }

    /**
     * Publishes the state and the metadata of the current item again.
     */
    public final void refreshSession() {
        // The position is clamped at zero, and the hint -1 makes putDescriptionMetadata search all
        // segments rather than trust an old index.
        buildMetadata(Duration.ofMillis(Math.max(0L, player.getCurrentPosition())), -1);
        // Messages are rescheduled for whatever window is current now.
        scheduleSegmentMessages();
        mediaSessionConnector.refresh();
    }

    public final void setInitialPlaybackTime() {
        final Bundle extras = new Bundle(1);
        // The instant the item would have begun if it played straight through, found by
        // subtracting the position from now; at a position of 30 s it is 30 s ago. The whole
        // extras bundle is replaced.
        final Instant start = Instant.now().minusMillis(Math.max(0L, player.getCurrentPosition()));
        extras.putBundle(EXTRA_INITIAL_PLAYBACK_TIME, ThreeTenParcelables.instantToBundle(start));
        mediaSession.setExtras(extras);
    }

    //================================================================================
    // Metadata
    //================================================================================

    /**
     * Builds the metadata of the current item and of the segment that plays at the position.
     */
    public final void buildMetadata(Duration position, int segmentIndex) {
        // With no current item the metadata is cleared and published as null, which also removes
        // the notification.
        final MediaSessionCompat.QueueItem item = mediaSourceHelper.findCurrentQueueItem(player);
        if (item == null) {
            currentMetadata = null;
            metadataDirty = false;
            updateMetadata();
            return;
        }
        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        final Integer segment = putDescriptionMetadata(builder, item.getDescription(), position, segmentIndex);
        // Kept so that the next build can tell whether it is for the same item.
        builder.putLong(METADATA_KEY_QUEUE_ID, item.getQueueId());
        final long duration = player.getDuration();
        // For an item whose duration the player knows and whose window is not dynamic, the
        // player's duration replaces the segment's; otherwise the segment's duration, if any,
        // stays.
        if (duration != C.TIME_UNSET && !player.isCurrentWindowDynamic()) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        }
        // A live segment overrides the item and segment fields; its title is formatted whenever
        // there is a title or the break flag is set.
        final LiveShowLoader.LiveSegment liveSegment = mediaSourceHelper.liveSegment;
        if (liveSegment != null) {
            if (liveSegment.title != null || liveSegment.setBreak) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE,
                    WfmuMetadataEntry.formatTitle(this, liveSegment.title, liveSegment.setBreak, false));
            }
            if (liveSegment.artist != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, liveSegment.artist);
            }
            if (liveSegment.album != null) {
                builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM, liveSegment.album);
            }
        }
        // The previous metadata decides whether the art can be reused and whether Last.fm should
        // hear of a new track.
        final MediaMetadataCompat previous = currentMetadata;
        // A channel without art of its own has its station's. The art of the same uri is kept,
        // else it is loaded anew.
        Uri artUri = item.getDescription().getIconUri();
        final Bundle itemExtras = item.getDescription().getExtras();
        // The station is looked up only when the description has extras and ifEqual gives a
        // non-null id.
        final Integer stationId = itemExtras == null ? null : ProviderBatchOps.ifEqual(
            AppHelpers.getBundleIntegerOr(itemExtras, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID, null),
            AppHelpers.getBundleIntegerOr(itemExtras, MediaSessionCallback.DESCRIPTION_EPISODE_ID, null));
        final ChannelListParser.Station station = stationId == null ? null : ChannelListParser.Station.fromId(stationId);
        // Station art fills in only when the item has no icon; getArtUri must not return null
        // here, since toString is called on it.
        if (artUri == null && station != null) {
            artUri = (Uri) station.getArtUri();
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUri.toString());
        }
        // The art is reused only for the same queue id and the same album art uri, where both
        // being null counts as the same. A rebuild on a segment transition of the same item copies
        // the bitmaps and loads nothing.
        final boolean sameArt = previous != null && previous.getLong(METADATA_KEY_QUEUE_ID) == item.getQueueId()
            && TextUtils.equals(artUri == null ? null : artUri.toString(),
                previous.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        if (sameArt) {
            final MetadataBitmapReader bitmaps = new MetadataBitmapReader(previous);
            for (String key : METADATA_BITMAP_KEYS) {
                builder.putBitmap(key, (Bitmap) bitmaps.apply(key));
            }
        }
        // The new metadata is published at once, even before any new art arrives.
        currentMetadata = builder.build();
        metadataDirty = false;
        updateMetadata();
        // The art is loaded only when it changed and there is something to load it from, a uri or
        // stream tag bytes.
        if (!sameArt && (artUri != null || streamArt != null)) {
            loadMetadataArt();
        }
        // Last.fm hears of the track only when a segment or a live segment named it.
        if (segment != null || liveSegment != null) {
            updateNowPlaying(previous, currentMetadata);
        }
        // The history is written on every build, so it follows the segment that plays.
        recordHistory(item.getDescription(), currentMetadata);
    }

    /**
     * Writes the archived episode that plays, with the segment that plays, to the history.
     */
    public final void recordHistory(MediaDescriptionCompat description, MediaMetadataCompat metadata) {
        final Bundle extras = description.getExtras();
        // Only items with an episode id, the archived episodes, go into the history.
        if (extras == null || !extras.containsKey(MediaSessionCallback.DESCRIPTION_EPISODE_ID)) {
            return;
        }
        final EpisodeHistoryTask.EpisodeParams.Builder params = new EpisodeHistoryTask.EpisodeParams.Builder();
        params.archiveId = extras.getInt(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
        params.episodeId = extras.getInt(MediaSessionCallback.DESCRIPTION_EPISODE_ID);
        params.showId = extras.getString(MediaSessionCallback.DESCRIPTION_SHOW_ID);
        params.title = description.getTitle();
        params.subtitle = description.getSubtitle();
        // The published date is stored in epoch seconds; a missing key reads as 0.
        params.published = Instant.ofEpochSecond(extras.getLong(MediaSessionCallback.DESCRIPTION_DATE_PUBLISHED));
        params.segmentsUrl = extras.getParcelable(MediaSessionCallback.DESCRIPTION_SEGMENTS_URL);
        params.infoUrl = extras.getParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL);
        params.artUrl = extras.getParcelable(MediaSessionCallback.DESCRIPTION_ART_URI);
        params.lastPlayed = Instant.now();
        // Title, artist and album come from the built metadata, so the history names the segment
        // rather than only the episode.
        params.historyTitle = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        params.historyArtist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        params.historyAlbum = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
        new EpisodeHistoryTask(this, null, cancellationSignal).execute(params.build());
    }

    /**
     * Loads the art of the current metadata as its bitmaps, off the main thread: the album art
     * from its uri, the art from the stream's tags. The handler puts them in as
     * {@link HandlerMessage#ON_POST_EXECUTE_LOAD_ART}. A load of the same keys still running is
     * cancelled.
     */
    public final void loadMetadataArt() {
        // currentMetadata must be non-null; buildMetadata has just set it, and onTracksChanged
        // checks it first.
        final String artUri = currentMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        // One signal for both keys; storing it under each key cancels whatever load held that key
        // before.
        final CancellationSignal signal = new CancellationSignal();
        for (String key : METADATA_BITMAP_KEYS) {
            final CancellationSignal running = artLoadSignals.put(key, signal);
            if (running != null) {
                running.cancel();
            }
        }
        // The extras tell the result handling which metadata keys the returned bitmaps belong to.
        final Bundle extras = new Bundle(1);
        extras.putStringArray(KEY_METADATA_BITMAP, METADATA_BITMAP_KEYS);
        final ThumbnailLoader<Bitmap> loader = new ThumbnailLoader<>(this, signal, Bitmap.class);
        loader.extras = extras;
        loader.setCallback(handler, HandlerMessage.ON_POST_EXECUTE_LOAD_ART.ordinal());
        // One loader parameter per key, made by ArtworkLoaderFunction from the stream's tag bytes
        // and the album art uri.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Stream.of(METADATA_BITMAP_KEYS)
            .map(new ArtworkLoaderFunction(this, new RequestOptions(), streamArt, getResources(),
                artUri == null ? null : Uri.parse(artUri)))
            .toArray(ThumbnailLoader.Param[]::new));
    }

    /**
     * Publishes {@link #currentMetadata} and updates the notification.
     */
    public final void updateMetadata() {
        // Every metadata publish also refreshes the notification, so both always show the same
        // item.
        mediaSession.setMetadata(currentMetadata);
        updateNotification();
    }

    /**
     * Sends a player message at the start of each timed segment of the current item, so that
     * the metadata follows the segments.
     */
    public final void scheduleSegmentMessages() {
        // Cancelling first keeps repeated calls, one for each refresh of the session, from adding
        // duplicate messages.
        cancelSegmentMessages();
        final MediaSessionCompat.QueueItem item = mediaSourceHelper.findCurrentQueueItem(player);
        final List<Bundle> segments = MediaSessionCallback.timedSegments(item);
        final int windowIndex = player.getCurrentWindowIndex();
        final Timeline timeline = player.getCurrentTimeline();
        // With an empty timeline or a window index the timeline does not have, nothing is
        // scheduled.
        if (timeline.isEmpty() || windowIndex >= timeline.getWindowCount()) {
            return;
        }
        // One message per segment, the first included; with starts 0 and 60000 ms, messages go out
        // at 0 ms with index 0 and at 60000 ms with index 1.
        for (int i = 0; i < segments.size(); i++) {
            final long start = segments.get(i).getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);
            // Delivery on the main looper lets seekListener touch the service state and the
            // handler directly.
            segmentMessages.add(((PlayerMessage) new SeekPositionMapper(this, windowIndex, 0L)
                .apply(new SegmentTransitionPayload(Duration.ofMillis(start), i)))
                .setLooper(Looper.getMainLooper())
                .send());
        }
    }

    public final void cancelSegmentMessages() {
        for (PlayerMessage message : segmentMessages) {
            message.cancel();
        }
        segmentMessages.clear();
    }

    //================================================================================
    // Cast and Last.fm
    //================================================================================

    public final RemoteMediaClient getRemoteMediaClient() {
        // Null when Cast is not available, no session is current or the session has no client.
        final CastContext castContext = AppHelpers.getRemoteContextIfAvailable(this);
        final CastSession session = castContext == null ? null
            : castContext.getSessionManager().getCurrentCastSession();
        return session == null ? null : session.getRemoteMediaClient();
    }

    /**
     * Polls the cast session for the live segment again, starting now.
     */
    public final void scheduleCastLiveUpdate() {
        // Any pending poll is dropped and one is sent at once, so polls never pile up.
        handler.removeMessages(HandlerMessage.UPDATE_CAST_LIVE_SEGMENT.ordinal());
        handler.sendEmptyMessage(HandlerMessage.UPDATE_CAST_LIVE_SEGMENT.ordinal());
    }

    /**
     * Submits the scrobbles kept while Last.fm could not be reached. The result comes back as
     * {@link HandlerMessage#ON_POST_EXECUTE_SCROBBLE}, with the submitted scrobbles under
     * {@link #KEY_SCROBBLES}.
     */
    public final void scrobbleCachedTracks() throws GeneralSecurityException, IOException {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Without a Last.fm session the cache is left untouched.
        if (!LastFmUtil.hasSession(this, preferences)) {
            return;
        }
        // All deferred scrobbles are sent in one submission, and the same array goes in the extras
        // for the result handling.
        final LastFmUtil.Scrobble[] scrobbles = LastFmUtil.loadDeferredScrobbles(this)
            .toArray(LastFmUtil.Scrobble[]::new);
        final Bundle extra = new Bundle(1);
        extra.putParcelableArray(KEY_SCROBBLES, scrobbles);
        LastFmUtil.submitScrobbles(this, cancellationSignal, preferences, handler,
            HandlerMessage.ON_POST_EXECUTE_SCROBBLE.ordinal(), extra, scrobbles);
    }

    /**
     * Scrobbles a timed segment of the current item that has played, as chosen by the station, when
     * Last.fm is connected and scrobbling is on. One that can't be sent is kept for later, as
     * {@link HandlerMessage#ON_POST_EXECUTE_SCROBBLE} does with the cached ones.
     */
    public final void scrobbleSegment(int index) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final List<Bundle> segments = MediaSessionCallback.timedSegments(mediaSourceHelper.findCurrentQueueItem(player));
        // A segment is scrobbled only while play-when-ready is set, with the scrobble preference
        // on (true by default) and a Last.fm session.
        if (index < 0 || index >= segments.size() || !player.getPlayWhenReady()
            || !preferences.getBoolean(getString(R.string.preference_integration_lastfm_scrobble_key), true)
            || !LastFmUtil.hasSession(this, preferences)) {
            return;
        }
        final ContentValues values = segments.get(index).getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
        final String artist = values == null ? null : values.getAsString(SegmentColumns.ARTIST.columnName());
        final String title = values == null ? null : values.getAsString(SegmentColumns.TITLE.columnName());
        // Both artist and title are required; a segment with neither row values nor these fields
        // is skipped.
        if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(title)) {
            return;
        }
        // A missing duration reads as 0. The timestamp is now minus the duration, the moment the
        // segment began if it played through; a 4 minute segment is stamped 4 minutes ago.
        final Duration duration = Duration.ofMillis(segments.get(index).getLong(MediaSessionCallback.SEGMENTS_DURATION));
        final LastFmUtil.Scrobble scrobble = new LastFmUtil.Scrobble(Instant.now().minus(duration), false, artist,
            title, values.getAsString(SegmentColumns.ALBUM.columnName()), duration);
        final Bundle extra = new Bundle(1);
        // A single scrobble is both carried in the extras and submitted.
        extra.putParcelableArray(KEY_SCROBBLES, new LastFmUtil.Scrobble[]{scrobble});
        LastFmUtil.submitScrobbles(this, cancellationSignal, preferences, handler,
            HandlerMessage.ON_POST_EXECUTE_SCROBBLE.ordinal(), extra, scrobble);
    }

    /**
     * Tells Last.fm of the track that starts to play, a timed segment of the current item or the
     * live one, when Last.fm is connected and "now playing" is on: once, when the metadata first
     * names it.
     */
    public final void updateNowPlaying(MediaMetadataCompat previous, MediaMetadataCompat metadata) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        final String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
        final String title = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
        // && binds tighter than ||, so the previous-metadata test is one term: skip when previous
        // exists and both artist and title are unchanged. The call is also skipped when artist or
        // title is empty, the preference is off or there is no session.
        if (TextUtils.isEmpty(artist) || TextUtils.isEmpty(title) || previous != null
            && artist.equals(previous.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
            && title.equals(previous.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
            || !preferences.getBoolean(getString(R.string.preference_integration_lastfm_now_playing_key), true)
            || !LastFmUtil.hasSession(this, preferences)) {
            return;
        }
        final LastFmUtil.LastFmRequest request = new LastFmUtil.LastFmRequest(
            LastFmUtil.LastFmRequest.RequestMethod.TRACK_UPDATE_NOW_PLAYING, false, 3);
        // The request is signed with the stored session before the track fields are added.
        request.signWithSession(this, preferences);
        request.put("artist", artist);
        request.put("track", title);
        // The request runs on the thread pool under the shared signal.
        new LastFmUtil.ScrobbleTask(this, cancellationSignal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    //================================================================================
    // Notification
    //================================================================================

    /**
     * Shows the transport notification while there is something to play, in the foreground while
     * playing or buffering.
     */
    public final void updateNotification() {
        // Without a NotificationManager nothing is shown or changed.
        final NotificationManager manager = ContextCompat.getSystemService(this, NotificationManager.class);
        if (manager == null) {
            return;
        }
        // The player's state and play-when-ready are mapped to a session state.
        final int state = SessionConnector.getSessionState(player.getPlaybackState(), player.getPlayWhenReady());
        // No metadata, or nothing to play, leaves the foreground and removes the notification.
        if (currentMetadata == null || state == PlaybackStateCompat.STATE_NONE
            || state == PlaybackStateCompat.STATE_STOPPED) {
            if (foreground) {
                stopForeground(true);
                foreground = false;
            }
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        // Built once and used by both branches below.
        final Notification notification = buildNotification(state);
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            if (!foreground) {
                // Started, so that the service outlives its clients while playing.
                startService(new Intent(this, PlayerMediaBrowserService.class));
                // From API 29 the foreground start declares the media playback type.
                if (Build.VERSION.SDK_INT >= 29) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
                foreground = true;
            } else {
                // Already in the foreground, so the notification is only updated.
                manager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            // When paused, stopForeground(false) keeps the notification but lets it be dismissed,
            // and notify then posts it as a plain notification.
            if (foreground) {
                stopForeground(false);
                foreground = false;
            }
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    public final Notification buildNotification(int state) {
        final NotificationManager manager = ContextCompat.getSystemService(this, NotificationManager.class);
        // The channel is created on the first build on API 26 and up, with low importance so it
        // makes no sound.
        if (Build.VERSION.SDK_INT >= 26 && manager != null
            && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getText(R.string.notification_channel_transport_name), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.notification_channel_transport_description));
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
        // currentMetadata must be non-null; updateNotification returns before this when it is
        // null.
        final MediaMetadataCompat metadata = currentMetadata;
        final MediaDescriptionCompat description = metadata.getDescription();
        // Buffering counts as playing, so the pause action shows while the stream fills.
        final boolean playing = state == PlaybackStateCompat.STATE_PLAYING
            || state == PlaybackStateCompat.STATE_BUFFERING;

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_audiotrack_dark)
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setSubText(description.getDescription())
            .setContentIntent(mediaSession.getController().getSessionActivity())
            .setDeleteIntent(MediaButtonReceiver.createPendingIntent(this, PlaybackStateCompat.ACTION_STOP))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setShowWhen(false);
        final Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        if (art != null) {
            builder.setLargeIcon(new RoundedBitmapMapper(metadata).apply(art));
        }
        // Action 0 is play or pause and action 1 is stop; the compact view shows these two by
        // index.
        if (playing) {
            builder.addAction(R.drawable.ic_media_pause_dark, getText(R.string.cast_pause),
                MediaButtonReceiver.createPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE));
        } else {
            builder.addAction(R.drawable.ic_media_play_dark, getText(R.string.cast_play),
                MediaButtonReceiver.createPendingIntent(this, PlaybackStateCompat.ACTION_PLAY));
        }
        builder.addAction(R.drawable.ic_media_stop_dark, getText(R.string.cast_stop),
            MediaButtonReceiver.createPendingIntent(this, PlaybackStateCompat.ACTION_STOP));
        // The style ties the notification to the session, and its cancel button also sends stop.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0, 1)
            .setShowCancelButton(true)
            .setCancelButtonIntent(MediaButtonReceiver.createPendingIntent(this, PlaybackStateCompat.ACTION_STOP)));
        return builder.build();
    }

    /**
     * Keeps the wifi lock, the notification and the stored position in step with the player.
     */
    public final class PlayerListener implements Player.Listener {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Playback state, play-when-ready and errors all lead to the same update of the wifi
            // lock, the position and the notification.
            onPlayerStateChanged();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            onPlayerStateChanged();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            onPlayerStateChanged();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition,
            int reason) {
            // A change of window means a new item, so the metadata is marked stale and the start
            // instant is reset.
            if (oldPosition.windowIndex != newPosition.windowIndex) {
                metadataDirty = true;
                setInitialPlaybackTime();
            }
            // Every discontinuity, including a seek within the same window, asks the handler to
            // refresh the session.
            handler.sendEmptyMessage(HandlerMessage.REFRESH_SESSION.ordinal());
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            handler.sendEmptyMessage(HandlerMessage.REFRESH_SESSION.ordinal());
        }

        /**
         * Takes the picture of the stream's ID3 tags that suits best as the art: the front cover
         * before the others the service knows.
         */
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Every format of every track group is searched for ID3 APIC frames. Each frame is
            // mapped by PlaybackStateLookup and dropped when the lookup or NoMatchIndexFilter
            // rejects it; the rest are sorted by their integer rank, and the first with picture
            // data wins. With none left, streamArt becomes null, so a track without pictures
            // clears the art of the one before.
            streamArt = (byte[]) IntStream.range(0, trackGroups.length).mapToObj(new ArrayElementAccessor(trackGroups))
                .flatMap(ElementStreamMapper.INSTANCE)
                .map(format -> ((Format) format).metadata)
                .withoutNulls()
                .flatMap(Id3FrameMapper.INSTANCE)
                .filter(ApicFrameFilter.INSTANCE)
                .map(PlaybackStateLookup.INSTANCE)
                .withoutNulls()
                .filterNot(NoMatchIndexFilter.INSTANCE)
                .sortBy(FirstIntegerMapper.INSTANCE)
                .map(SecondElementExtractor.INSTANCE)
                .filter(HasDataFilter.INSTANCE)
                .findFirst()
                .map(frame -> ((ApicFrame) frame).pictureData)
                .orElse(null);
            // Art is reloaded only when there is metadata, since loadMetadataArt reads it.
            if (currentMetadata != null) {
                loadMetadataArt();
            }
        }

        public void onPlayerStateChanged() {
            // Playing means play-when-ready while buffering or ready; idle, ended or paused all
            // count as not playing.
            final boolean playing = player.getPlayWhenReady()
                && (player.getPlaybackState() == Player.STATE_BUFFERING
                    || player.getPlaybackState() == Player.STATE_READY);
            if (playing) {
                // Runs again on every playing event, not only on the first.
                new WifiLockAcquirer(PlayerMediaBrowserService.this).run();
            } else if (wifiLock != null) {
                wifiLock.release();
            }
            // The stored position follows every pause and stop.
            if (!playing && mediaSourceHelper.playerPool != null) {
                // On every pause or stop with a queue, the player's position and duration are
                // written to the playlist entry; the service's own observer is handed to the task.
                mediaSourceHelper.startTaskWithObserver(player, mediaStoreObserverB,
                    new PositionUpdateCallback(player,
                        EnumSet.of(PlaylistEntryColumns.MEDIA_POSITION, PlaylistEntryColumns.MEDIA_DURATION)));
            }
            // Each player state change also updates the notification and the foreground state.
            updateNotification();
        }
    }
}
