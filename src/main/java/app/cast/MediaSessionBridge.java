/*
 * Mirrors the cast session's remote player as media session data. Session listener events go
 * through setSession, which moves remoteCallback from the old RemoteMediaClient to the new one and
 * rebuilds the state and the queue. Later status and queue updates from the client rebuild them
 * again, and provider changes seen by contentObserver force a queue rebuild. Every result is
 * pushed to the registered callbacks, while seekTo, performSeekAction and handleCustomAction turn
 * transport commands into remote seeks and queue jumps.
 */
package app.cast;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.einzelcode.woofmoo.R;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;

import app.constants.IntentKeys;
import app.episode.MediaSessionCallback;

import com.annimon.stream.OptionalLong;
import com.annimon.stream.Stream;

/**
 * Shows the cast session's remote player to the app the way a media session does: a playback
 * state, a queue and transport calls, reported to MediaControllerCompat callbacks. It follows the
 * cast sessions as a SessionManagerListener, which MediaBrowserActivity registers while started.
 * (Minimal: written from the members its callers use.)
 */
public final class MediaSessionBridge implements SessionManagerListener<CastSession> {

    /**
     * Queue item extra: the stream duration in milliseconds, or Long.MIN_VALUE + 1 when unknown.
     */
    public static final String EXTRA_DURATION = TextUtils.join(".", Stream.concat(
            Stream.of(new String[]{IntentKeys.extraKey, "CAST"}),
            Stream.of(new String[]{"duration"}).map(UpperCaseFunction.INSTANCE))
            .toArray(StringArrayFactory.INSTANCE));

    public final WeakReference<Context> contextRef;

    /**
     * Copy-on-write, so callbacks can add or remove themselves while a notification loop runs
     * without breaking the iteration.
     */
    public final CopyOnWriteArrayList<MediaControllerCompat.Callback> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Main-looper handler, so contentObserver's onChange runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), DefaultHandlerCallback.INSTANCE);

    /**
     * The queue's descriptions come from the provider, so a change there rebuilds the queue.
     */
    public final ContentObserver contentObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            // Forced, because the remote items can stay the same while the provider data their
            // descriptions come from has changed.
            refreshQueue(true);
        }
    };

    public CancellationSignal cancellationSignal;
    /**
     * Set while contentObserver is registered.
     */
    public boolean inUse;
    /**
     * Set while this is registered with the session manager.
     */
    public boolean registered;

    public CastSession castSession;
    public PendingResult<RemoteMediaClient.MediaChannelResult> pendingLoad;
    /**
     * Seeks sent and not answered yet; position is the target of the last one.
     */
    public int pendingRequests;
    public Duration position;

    public PlaybackStateCompat playbackState;
    public List<MediaSessionCompat.QueueItem> queue;

    public final RemoteMediaClient.Callback remoteCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            refreshPlaybackState();
        }

        @Override
        public void onQueueStatusUpdated() {
            // Queue updates are reported only when the rebuilt list differs from the last one.
            refreshQueue(false);
        }
    };

    public MediaSessionBridge(Context context) {
        contextRef = new WeakReference<>(context);
        // Without a cast session the state is STATE_NONE, as a session's controller reports it.
        refreshPlaybackState();
    }

    /**
     * Null whenever no cast session is set; every method that uses it checks for that before
     * calling the client.
     */
    public RemoteMediaClient getSession() {
        final CastSession session = castSession;
        return session == null ? null : session.getRemoteMediaClient();
    }

    public PlaybackStateCompat getPlaybackState() {
        return playbackState;
    }

    public List<MediaSessionCompat.QueueItem> getQueue() {
        return queue;
    }

    /**
     * Runs after castSession is replaced in setSession, so the callback lands on the new session's
     * client.
     */
    public void registerRemoteClient() {
        final RemoteMediaClient client = getSession();
        if (client != null) {
            client.registerCallback(remoteCallback);
        }
    }

    /**
     * Runs before castSession is replaced in setSession, so the callback is removed from the old
     * client that still holds it.
     */
    public void unregisterListeners() {
        final RemoteMediaClient client = getSession();
        if (client != null) {
            client.unregisterCallback(remoteCallback);
        }
    }

    /**
     * Rebuilds the playback state from the remote player and reports it.
     */
    public void refreshPlaybackState() {
        final RemoteMediaClient client = getSession();
        final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        // Without a client or a status, no actions are set at all, besides the STATE_NONE at
        // position 0.
        if (client == null || client.getMediaStatus() == null) {
            builder.setState(PlaybackStateCompat.STATE_NONE, 0, 0);
            builder.setActiveQueueItemId(MediaSessionCompat.QueueItem.UNKNOWN_ID);
        } else {
            final MediaStatus status = client.getMediaStatus();
            final int state;
            // Playing and paused map directly, and buffering or loading map to buffering; idle and
            // any other player state count as stopped.
            switch (client.getPlayerState()) {
                case MediaStatus.PLAYER_STATE_PLAYING:
                    state = PlaybackStateCompat.STATE_PLAYING;
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    state = PlaybackStateCompat.STATE_PAUSED;
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                case MediaStatus.PLAYER_STATE_LOADING:
                    state = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                default:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    break;
            }
            // The speed is the remote playback rate only while playing and 0 otherwise, so the
            // reported position does not advance while paused or buffering.
            builder.setState(state, client.getApproximateStreamPosition(),
                    state == PlaybackStateCompat.STATE_PLAYING ? (float) status.getPlaybackRate() : 0F);
            builder.setActiveQueueItemId(status.getCurrentItemId());
            // Once a status exists, the same fixed set of actions is offered whatever the player
            // state.
            builder.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                    | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                    | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_REWIND
                    | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
        }
        playbackState = builder.build();
        notifyPlaybackState();
    }

    /**
     * Reports the stored state without rebuilding it; seekTo relies on this after raising
     * pendingRequests.
     */
    public void notifyPlaybackState() {
        final PlaybackStateCompat state = playbackState;
        for (MediaControllerCompat.Callback callback : callbacks) {
            callback.onPlaybackStateChanged(state);
        }
    }

    /**
     * Rebuilds the queue from the remote player's items and reports it when it changed, or always
     * with force. The descriptions come from the provider, by the playlist entry id each item's
     * custom data carries; items without one are left out.
     */
    public void refreshQueue(boolean force) {
        // The context is held weakly; once it is gone, or when there is no session or status, the
        // queue becomes empty.
        final Context context = contextRef.get();
        final RemoteMediaClient client = getSession();
        final MediaStatus status = client == null ? null : client.getMediaStatus();
        final List<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        if (status != null && context != null) {
            final QueueItemFromMediaInfo mapper = new QueueItemFromMediaInfo(context);
            for (MediaQueueItem item : status.getQueueItems()) {
                // Items without media info are skipped before the mapper runs, and items the
                // mapper returns null for are dropped as well.
                final MediaSessionCompat.QueueItem queueItem = item.getMedia() == null ? null : mapper.apply(item);
                if (queueItem != null) {
                    items.add(queueItem);
                }
            }
        }
        // Without force, an unchanged list is not reported again; the first call compares against
        // a null queue, so it always reports.
        if (!force && items.equals(queue)) {
            return;
        }
        queue = items;
        for (MediaControllerCompat.Callback callback : callbacks) {
            callback.onQueueChanged(items);
        }
    }

    /**
     * Seeks within the item with the given queue id, or within the current item for null.
     */
    public PendingResult<RemoteMediaClient.MediaChannelResult> seekTo(Long queueItemId, Duration position) {
        final RemoteMediaClient client = getSession();
        // With no session nothing is sent and the result is null, so callers must handle null.
        if (client == null) {
            return null;
        }
        // position and pendingRequests change before the request goes out, so both are already set
        // when its answer arrives.
        this.position = position;
        pendingRequests++;
        // A null id seeks within the current item; otherwise the long id is narrowed to int for
        // queueJumpToItem, at the same position.
        final PendingResult<RemoteMediaClient.MediaChannelResult> result = queueItemId == null
                ? client.seek(position.toMillis())
                : client.queueJumpToItem(queueItemId.intValue(), position.toMillis(), null);
        // Every answer lowers pendingRequests again; the last one clears position.
        result.setResultCallback(new PendingResultListener(this));
        notifyPlaybackState();
        return result;
    }

    /**
     * Rewinds or fast-forwards by the steps of the transport preferences (5 s by default).
     */
    public PendingResult<RemoteMediaClient.MediaChannelResult> performSeekAction(long action) {
        final Context context = contextRef.get();
        final RemoteMediaClient client = getSession();
        if (context == null || client == null) {
            return null;
        }
        final long step;
        // Rewind uses the negated back step and fast forward the forward step; any other action
        // throws IllegalArgumentException.
        if (action == PlaybackStateCompat.ACTION_REWIND) {
            step = -seekStep(context, R.string.preference_transport_seek_back_duration_key);
        } else if (action == PlaybackStateCompat.ACTION_FAST_FORWARD) {
            step = seekStep(context, R.string.preference_transport_seek_forward_duration_key);
        } else {
            throw new IllegalArgumentException();
        }
        // Clamped at 0: at 4 s with a 10 s back step, 4000 - 10000 = -6000 becomes 0, a seek to
        // the start.
        return seekTo(null, Duration.ofMillis(Math.max(0L, client.getApproximateStreamPosition() + step)));
    }

    public static long seekStep(Context context, int keyRes) {
        // getAll is read because the value may be stored as a number or as a string, and a typed
        // getter would throw a ClassCastException on the other kind.
        final Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll()
                .get(context.getString(keyRes));
        // The default of 5 stays when the key is absent, holds another type or holds an unparsable
        // string; a negative value counts by its absolute size, so "-15" gives 15000 ms.
        long seconds = 5;
        if (value instanceof Number) {
            seconds = ((Number) value).longValue();
        } else if (value instanceof String) {
            try {
                seconds = Long.parseLong((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return TimeUnit.SECONDS.toMillis(Math.abs(seconds));
    }

    /**
     * Runs the commands PlaybackController packs from the app's custom actions: skipping to a
     * segment of the current item or restarting the current one (by the segments in the item's
     * description), and skipping to a queue item, each at EXTRA_POSITION into it. Other actions
     * have no counterpart in the remote player and are dropped.
     */
    public void handleCustomAction(String action, Bundle extras) {
        final RemoteMediaClient client = getSession();
        if (client == null || extras == null) {
            return;
        }
        // A missing EXTRA_POSITION means an offset of 0 into the target.
        final long offset = extras.getLong(MediaSessionCallback.EXTRA_POSITION, 0L);
        if (MediaSessionCallback.ACTION_SKIP_TO_QUEUE_ITEM.equals(action)) {
            // Bundle.getLong returns 0 for a missing queue id, so this always jumps, to queue item
            // id 0 when the id is absent.
            seekTo(extras.getLong(MediaSessionCallback.EXTRA_QUEUE_ITEM_ID), Duration.ofMillis(offset));
            return;
        }

        final MediaStatus status = client.getMediaStatus();
        final List<MediaSessionCompat.QueueItem> queue = this.queue;
        // Segment commands need both the remote status and a queue already built by refreshQueue;
        // before that they do nothing.
        if (status == null || queue == null) {
            return;
        }
        // The current item is found by the remote status's current item id; with no match, current
        // is null.
        final MediaSessionCompat.QueueItem current = Stream.of(queue)
                .filter(new QueueItemIdPredicate(status.getCurrentItemId()))
                .findFirst().orElse(null);
        final ArrayList<Bundle> segments = MediaSessionCallback.timedSegments(current);
        final Long start;
        if (MediaSessionCallback.ACTION_SKIP_TO_SEGMENT.equals(action)) {
            // Finds the segment by EXTRA_SEGMENT_ID and takes its value through
            // BundleValueExtractor; an unknown id leaves start null, and no seek is made.
            start = (Long) Stream.of(segments)
                    .filter(new BundleIdPredicate(extras.getLong(MediaSessionCallback.EXTRA_SEGMENT_ID)))
                    .map(BundleValueExtractor.INSTANCE)
                    .findFirst().orElse(null);
        } else if (MediaSessionCallback.ACTION_RESTART_SEGMENT.equals(action)) {
            // The current segment is the last one starting at or before the stream position.
            final OptionalLong last = Stream.of(segments)
                    .map(BundleValueExtractor.INSTANCE)
                    .withoutNulls()
                    .mapToLong(value -> (Long) value)
                    .filter(new LongUpperBoundPredicate(client.getApproximateStreamPosition()))
                    .findLast();
            // findLast takes the last passing value in list order. With starts of 0, 60000 and
            // 120000 ms and the stream at 90000 ms, it picks 60000, as long as the segments are in
            // ascending start order.
            start = last.isPresent() ? last.getAsLong() : null;
        } else {
            return;
        }
        if (start != null) {
            // The seek lands offset milliseconds after the segment start; for example, 60000 +
            // 2000 = 62000 ms.
            seekTo(null, Duration.ofMillis(start + offset));
        }
    }

    public void setSession(CastSession session) {
        // A repeated event for the same session is ignored, so nothing is rebuilt or registered
        // again.
        if (castSession == session) {
            return;
        }
        // Order matters: getSession reads castSession, so the old client must be released before
        // the field changes and the new one registered after.
        unregisterListeners();
        castSession = session;
        registerRemoteClient();
        // A pending load from before the switch is forgotten.
        pendingLoad = null;
        refreshPlaybackState();
        // Not forced, so a session switch reports the queue only when it changed.
        refreshQueue(false);
    }

    /*
     * SessionManagerListener
     */

    @Override
    public void onSessionStarted(CastSession session, String sessionId) {
        setSession(session);
    }

    @Override
    public void onSessionResumed(CastSession session, boolean wasSuspended) {
        setSession(session);
    }

    @Override
    public void onSessionEnded(CastSession session, int error) {
        setSession(null);
    }

    @Override
    public void onSessionSuspended(CastSession session, int reason) {
        // A suspended session is treated as gone; onSessionResumed installs it again.
        setSession(null);
    }

    /**
     * The in-between events need no work, since the session only changes once one has started,
     * resumed, ended or been suspended.
     */
    @Override
    public void onSessionStarting(CastSession session) {
    }

    @Override
    public void onSessionStartFailed(CastSession session, int error) {
    }

    @Override
    public void onSessionEnding(CastSession session) {
    }

    @Override
    public void onSessionResuming(CastSession session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(CastSession session, int error) {
    }
}
