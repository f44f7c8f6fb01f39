/*
 * Routes playback commands and state queries to one of three players chosen by playerType: a local
 * queue controller (PSEUDO), a cast bridge (CAST) or the activity's media session controller
 * (SESSION). onAttach finds a MediaHost among the parent fragments and the activity. onStart and
 * onStop add and remove callbacks on the local player, the cast bridge and the host's browser
 * connection. Browser connection events go through notifyConnectionState to updatePlayerType,
 * which registers the session callback and picks the first available player whose mapped pair
 * passes the filter. Each SessionCallback forwards events only while its type matches playerType,
 * and setPlayerType refreshes the queue, the current item id and the state whenever the type
 * changes.
 */
package app.dialog2;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;

import app.cast.MediaSessionBridge;
import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import app.media.customactions.SkipToNextWindowCustomAction;
import app.media.customactions.SkipToPreviousWindowCustomAction;
import app.media.customactions.SkipToQueueItemCustomAction;
import app.media.customactions.SkipToSegmentCustomAction;
import app.media.customactions.UndoSeekCustomAction;
import app.media.queue.PlaybackQueueController;
import app.util.AppHelpers;
import app.util2.ThreeTenParcelables;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.cast.MediaInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.Optional;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Subclasses override the hooks onSessionEvent, onExtrasUpdated and onMetadataUpdated, which are
 * empty here, and may extend onPlaybackStateUpdated and onQueueUpdated. The public fields below
 * hold the state that these hooks and the dispatch methods share.
 */
public abstract class PlaybackController extends HomePagesLoader {

    /**
     * Supplies the players and the browser connection callbacks. onAttach takes the first parent
     * fragment or the activity that implements it, and host stays null if none does.
     */
    public interface MediaHost {
        boolean addCallback(MediaBrowserCompat.ConnectionCallback callback);
        boolean removeCallback(MediaBrowserCompat.ConnectionCallback callback);
        MediaSessionBridge getCastPlayer();
        PlaybackQueueController getLocalPlayer();
    }

    /**
     * The three outcomes of the browser connection that connectionCallback passes on, through
     * notifyConnectionState, to updatePlayerType.
     */
    public enum ConnectionState {
        CONNECTED,
        SUSPENDED,
        FAILED
    }

    /**
     * Picks which player receives commands. PSEUDO is also the fallback when updatePlayerType
     * finds no candidate, and the type that a session reporting STATE_NONE switches to.
     */
    public enum PlayerType {
        PSEUDO,
        CAST,
        SESSION
    }

    /**
     * There is one instance per player type, each attached to its own player, so every player can
     * report while only the one matching playerType reaches the overridable hooks.
     */
    public class SessionCallback extends MediaControllerCompat.Callback {

        public final PlayerType type;

        public SessionCallback(PlayerType t) {
            type = t;
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            // For CAST and SESSION callbacks, a state change makes that type current unless the
            // state is STATE_NONE, which switches to PSEUDO. Example: the cast callback gets
            // STATE_PLAYING while playerType is PSEUDO, so setPlayerType(CAST) runs and the check
            // below then passes. The PSEUDO callback never changes the type.
            PlayerType stateType = type;
            if(stateType != PlayerType.PSEUDO) {
                if(state.getState() == PlaybackStateCompat.STATE_NONE) {
                    stateType = PlayerType.PSEUDO;
                }
                setPlayerType(stateType);
            }
            // The check uses the callback's own type, not stateType, so a STATE_NONE that has just
            // switched the controller to PSEUDO is not forwarded as if the pseudo player had sent
            // it.
            if(type != playerType) {
                return;
            }
            onPlaybackStateUpdated(state);
        }
        @Override
        public void onSessionEvent(String sessionEvent, Bundle extras) {
            // Same gate as in onPlaybackStateChanged: events from a player that is not current are
            // ignored.
            if(type != playerType) {
                return;
            }
            PlaybackController.this.onSessionEvent(sessionEvent, extras);
        }
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if(type != playerType) {
                return;
            }
            onMetadataUpdated();
        }
        @Override
        public void onExtrasChanged(Bundle extras) {
            if(type != playerType) {
                return;
            }
            onExtrasUpdated();
        }
        @Override
        public void onQueueChanged(List<MediaSessionCompat.QueueItem> queueItems) {
            if(type != playerType) {
                return;
            }
            onQueueUpdated();
        }

    }

    public static final int DEFAULT_STATE = 0;

    /**
     * In this class it changes only through setPlayerType, which also runs the refresh hooks.
     */
    public PlayerType playerType = PlayerType.PSEUDO;

    public boolean controllerActive = false; // the session callback has been registered with the media controller

    /**
     * The three callbacks go to different registries: the pseudo one to the local player's
     * listeners, the cast one to the bridge's callbacks, and the session one to the
     * MediaControllerCompat on CONNECTED.
     */
    public final SessionCallback pseudoCallback = new SessionCallback(PlayerType.PSEUDO);
    public final SessionCallback sessionCallback = new SessionCallback(PlayerType.SESSION);
    public final SessionCallback castCallback = new SessionCallback(PlayerType.CAST);

    /**
     * A value of -1 means no current item. updateCurrentQueueId keeps it in step with
     * getCurrentQueueItem.
     */
    public long currentQueueItemId = -1L;
    /**
     * The last index found in the queue. It is passed to AppHelpers.findActiveQueueIndex on each
     * lookup and is overwritten only when that lookup finds an item.
     */
    public int queueIndex = 0;

    /**
     * Set in onAttach and cleared in onDetach. The player getters return null while it is null.
     */
    public MediaHost host;

    /**
     * Registered with the host in onStart and removed in onStop. Each event becomes a
     * ConnectionState for notifyConnectionState.
     */
    public final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            notifyConnectionState(PlaybackController.this, ConnectionState.CONNECTED);
        }
        @Override
        public void onConnectionSuspended() {
            notifyConnectionState(PlaybackController.this, ConnectionState.SUSPENDED);
        }
        @Override
        public void onConnectionFailed() {
            notifyConnectionState(PlaybackController.this, ConnectionState.FAILED);
        }
    };

    /**
     * The event is dropped while controller.receiverRegistered is false. Otherwise the player type is re-evaluated.
     */
    public static void notifyConnectionState(PlaybackController controller, ConnectionState state) {
        if(!controller.receiverRegistered) {
            return;
        }
        controller.updatePlayerType(state);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stream.iterate starts at getParentFragment and steps with FragmentViewMapper while the
        // element is non-null, then the activity is appended. The first element that is a
        // MediaHost wins, so a nearer parent fragment takes precedence over the activity.
        host = (MediaHost) Stream.concat(Stream.iterate(getParentFragment(), Predicate.Util.notNull(),
                FragmentViewMapper.INSTANCE), Stream.of(new FragmentActivity[]{getActivity()}))
                .select(MediaHost.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing host makes getCastPlayer and getLocalPlayer return null after detach.
        host = null;
    }

    /**
     * Returns null when getActivity() returns null.
     */
    public MediaControllerCompat getSessionController() {
        FragmentActivity a = getActivity();
        return a == null ? null : MediaControllerCompat.getMediaController(a);
    }

    /**
     * Returns null while host is unset, for example after onDetach.
     */
    public final MediaSessionBridge getCastPlayer() {
        return host == null ? null : host.getCastPlayer();
    }

    /**
     * Like getCastPlayer, it returns null while host is unset.
     */
    public final PlaybackQueueController getLocalPlayer() {
        return host == null ? null : host.getLocalPlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pseudo callback is added only if a local player exists at start, so a host without a
        // local player gets no pseudo listener.
        PlaybackQueueController pq = getLocalPlayer();
        if(pq != null) {
            // The contains checks stop a repeated onStart from adding the same callback twice, which
            // would deliver each event twice.
            if(!pq.listeners.contains(pseudoCallback)) {
                pq.listeners.add(pseudoCallback);
            }
        }

        MediaSessionBridge cp = getCastPlayer();
        if(cp != null) {
            // The same contains check applies to the cast callback, so a repeated onStart adds it only
            // once.
            if(!cp.callbacks.contains(castCallback)) {
                cp.callbacks.add(castCallback);
            }
        }

        // Connection events reach this controller only through this callback, so sessionCallback
        // can be registered no earlier than onStart.
        if(host != null) host.addCallback(connectionCallback);
    }

    @Override
    public void onStop() {
        // This removes what onStart added, plus sessionCallback, which is registered only on CONNECTED.
        super.onStop();

        // The connection callback is removed first. The session callback is then unregistered from
        // whatever controller getSessionController returns at this moment.
        if(host != null) host.removeCallback(connectionCallback);

        PlaybackQueueController pq = getLocalPlayer();
        if(pq != null) {
            pq.listeners.remove(pseudoCallback);
        }

        MediaSessionBridge cp = getCastPlayer();
        if(cp != null) {
            cp.callbacks.remove(castCallback);
        }

        MediaControllerCompat mc = getSessionController();
        if(mc != null) {
            mc.unregisterCallback(sessionCallback);
        }
    }

    /**
     * Called from notifyConnectionState. CONNECTED registers sessionCallback and marks the
     * controller active. SUSPENDED only marks it inactive and leaves the callback registered.
     * FAILED also unregisters it. In every case the player type is recomputed afterwards.
     */
    public void updatePlayerType(ConnectionState state) {
        Optional none = Optional.empty();
        MediaControllerCompat mc = getSessionController();
        switch (state) {
            case CONNECTED:
                mc.registerCallback(sessionCallback, null);
                setControllerActive(true);
                break;
            case SUSPENDED:
                setControllerActive(false);
                break;
            case FAILED:
                if(mc != null) {
                    mc.unregisterCallback(sessionCallback);
                }
                setControllerActive(false);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // the first available player that passes the filter decides the type, else PSEUDO
        Stream players = Stream.of(new Object[]{getCastPlayer(), getSessionController()}).withoutNulls();
        // Each candidate becomes a Pair whose first element is later cast to PlayerType. Because
        // of the array order, the cast player wins when both candidates pass.
        ObjMap mapped = new ObjMap<>(players.iterator(), PairMapper.INSTANCE);
        // negate turns ZeroCountFilter into a keep condition, so pairs that ZeroCountFilter
        // accepts are dropped. Example: the cast pair is dropped and the session pair is kept, so
        // the session pair's type is used.
        Predicate accepted = Predicate.Util.negate(ZeroCountFilter.INSTANCE);
        Iterator iterator = new ObjFilter<>(mapped, accepted);
        Optional first;
        if(iterator.hasNext()) {
            first = Optional.of(iterator.next());
        } else {
            first = none;
        }
        // A present pair whose first element is null yields empty here, and that also falls back
        // to PSEUDO.
        Optional v = first.isPresent() ? Optional.ofNullable((PlayerType) ((Pair) first.orElse(null)).first) : none;
        Object fallback = PlayerType.PSEUDO;
        Object found = v.orElse(null);
        // setPlayerType does nothing when the type is unchanged, so a repeated connection event
        // with the same outcome triggers no refresh.
        setPlayerType((PlayerType) (found != null ? found : fallback));
    }

    /**
     * Updates the saved id of the current queue item.
     */
    public void updateCurrentQueueId() {
        // When the lookup finds no item, the id becomes -1, the same value it holds before any
        // item is known.
        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        currentQueueItemId = item != null ? item.getQueueId() : -1L;
    }

    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        // The saved id is recomputed only when state.getActiveQueueItemId() differs from it, so states that leave the
        // item unchanged skip the queue lookup.
        if (state.getActiveQueueItemId() != currentQueueItemId) {
            updateCurrentQueueId();
        }
    }

    /**
     * A queue change always recomputes the saved id, without the shortcut that
     * onPlaybackStateUpdated uses, because the list the id is looked up in has changed.
     */
    public void onQueueUpdated() {
        updateCurrentQueueId();
    }

    /**
     * Empty hooks for subclasses. SessionCallback calls them only for the current player type.
     */
    public void onSessionEvent(String event, Bundle extras) {}
    public void onExtrasUpdated() {}
    public void onMetadataUpdated() {}

    /**
     * PSEUDO goes through the session's transport controls too, so it needs an active controller
     * that lists ACTION_PLAY. CAST reports false when there is no session or session.play() returns
     * null.
     */
    public boolean play() {
        switch (playerType) {
            case CAST:
                RemoteMediaClient session = getCastPlayer().getSession();
                return (session == null ? null : session.play()) != null;
            case SESSION:
            case PSEUDO:
                MediaControllerCompat.TransportControls mt = getTransportControls(PlaybackStateCompat.ACTION_PLAY);
                if (mt == null) {
                    return false;
                }
                mt.play();
                return true;
            default:
                throw new IllegalStateException();
        }
    }


    /**
     * This mirrors play: PSEUDO needs the session controller to list ACTION_PAUSE, and CAST
     * reports false when there is no session or session.pause() returns null.
     */
    public boolean pause() {
        switch (playerType) {
            case CAST:
                RemoteMediaClient session = getCastPlayer().getSession();
                return (session == null ? null : session.pause()) != null;
            case SESSION:
            case PSEUDO:
                MediaControllerCompat.TransportControls mt = getTransportControls(PlaybackStateCompat.ACTION_PAUSE);
                if (mt == null) {
                    return false;
                }
                mt.pause();
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Unlike play and pause, CAST and PSEUDO receive the skip as a command through sendCommand and
     * always report true. Only SESSION checks for ACTION_SKIP_TO_NEXT.
     */
    public boolean skipToNext() {
        switch (playerType) {
            case CAST:
            case PSEUDO:
                sendCommand(MediaSessionCallback.COMMAND_SKIP_TO_NEXT_WINDOW,
                        null, null);
                return true;
            case SESSION:
                MediaControllerCompat.TransportControls mt = getTransportControls(PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
                if(mt == null) {
                    return false;
                }
                mt.skipToNext();
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Looks up the skip-to-previous-window custom action in the current state and runs it with one
     * boolean under the respect-max-position key. Returns false when there is no state, no such
     * action, or performCustomAction returns false. On the PSEUDO path, performCustomAction copies
     * this boolean into MediaSessionCallback's own key.
     */
    public boolean setBooleanOption(boolean optionValue) {
        PlaybackStateCompat state = getPlaybackState();
        PlaybackStateCompat.CustomAction ca = state == null
                ? null
                : AppHelpers.findCustomAction(state.getCustomActions(), SkipToPreviousWindowCustomAction.ACTION_SKIP_TO_PREVIOUS_WINDOW);
        Bundle arg = new Bundle(1);
        arg.putBoolean(SkipToPreviousWindowCustomAction.ACTION_RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, optionValue);
        return ca != null && performCustomAction(ca, arg);
    }

    /**
     * Both rewind and fastForward delegate to seekAction, which first checks the action bit in the
     * state.
     */
    public boolean rewind() {
        return seekAction(PlaybackStateCompat.ACTION_REWIND);
    }

    public boolean fastForward() {
        return seekAction(PlaybackStateCompat.ACTION_FAST_FORWARD);
    }

    /**
     * Reads the state of the current player type, so the answer follows playerType.
     */
    public boolean canRewind() {
        PlaybackStateCompat state = getPlaybackState();
        return state != null && AppHelpers.hasPlaybackAction(PlaybackStateCompat.ACTION_REWIND, state);
    }

    public boolean canFastForward() {
        PlaybackStateCompat state = getPlaybackState();
        return state != null && AppHelpers.hasPlaybackAction(PlaybackStateCompat.ACTION_FAST_FORWARD, state);
    }

    /**
     * Uses the default seek parameters and allows undo.
     */
    public boolean loadMedia(Duration position) {
        return loadMediaWithOptions(position, SeekParameters.DEFAULT, true);
    }

    public boolean loadMediaWithOptions(Duration position, SeekParameters parameters, boolean canUndo) {
        PlaybackStateCompat playbackState = getPlaybackState();
        // A seek is rejected unless playbackState.getActions() has the ACTION_SEEK_TO bit. A null state
        // counts as having no actions.
        if(0L == ((playbackState == null ? 0L : playbackState.getActions()) & PlaybackStateCompat.ACTION_SEEK_TO)) {
            return false;
        }
        switch (playerType) {
            case SESSION:
                // SESSION sends the position in milliseconds and both seek tolerances in
                // microseconds as a SEEK_TO command. It returns true without waiting for a result,
                // because no receiver is passed.
                Bundle callArgs = new Bundle(4);
                callArgs.putLong(MediaSessionCallback.POSITION_OFFSET, position.toMillis());
                callArgs.putLong(MediaSessionCallback.SEEK_PARAMETER_TOLERANCE_BEFORE,
                        parameters.toleranceBeforeUs);
                callArgs.putLong(MediaSessionCallback.SEEK_PARAMETER_TOLERANCE_AFTER,
                        parameters.toleranceAfterUs);
                callArgs.putBoolean(MediaSessionCallback.CAN_UNDO, canUndo);
                getSessionController().sendCommand(MediaSessionCallback.SEEK_TO, callArgs, null);
                return true;
            case CAST:
                return getCastPlayer().seekTo(null, position) != null;
            case PSEUDO:
                PlaybackQueueController mp = getLocalPlayer();
                // PSEUDO needs an active item (id not -1) and a queue. Otherwise it reports false
                // without seeking.
                long id = mp.activeQueueId();
                return id != -1L && mp.queueItems() != null && mp.updatePosition(id, position) != null;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The command goes to the current player: the local player and the cast bridge take it as a
     * custom action with params, and the session controller takes it as a session command.
     */
    public void sendCommand(String command, Bundle params, ResultReceiver cb) {
        switch (playerType) {
            case PSEUDO:
                getLocalPlayer().onCustomAction(command, params);
                break;
            case CAST:
                getCastPlayer().handleCustomAction(command, params);
                break;
            case SESSION:
                getSessionController()
                        .sendCommand(command, params, null);
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Runs the undo-seek custom action of the current state with no arguments. Returns false when
     * the state is null or lists no such action.
     */
    public boolean performDefaultCustomAction() {
        PlaybackStateCompat state = getPlaybackState();
        PlaybackStateCompat.CustomAction undo = state == null
                ? null : AppHelpers.findCustomAction(state.getCustomActions(), UndoSeekCustomAction.ACTION_UNDO_SEEK);
        if(undo == null) {
            return false;
        }
        return performCustomAction(undo, null);
    }

    /**
     * Autoboxing makes queueId non-null, so seekToPosition always includes the segment id.
     */
    public boolean seekTo(long queueId, Duration offset) {
        return seekToPosition(queueId, offset);
    }

    /**
     * Translates a state custom action into a player call. PSEUDO and CAST rewrite it into a
     * command plus extras for their player. SESSION forwards it unchanged through transport
     * controls, but only if the controller is active and its state lists the action. Returns true
     * once the call is dispatched, and false only on the SESSION path without controls.
     */
    public boolean performCustomAction(PlaybackStateCompat.CustomAction customAction, Bundle args) {
        String action = customAction.getAction();
        switch (playerType) {
            case PSEUDO: {
                PlaybackQueueController mp = getLocalPlayer();
                Objects.requireNonNull(mp);
                Bundle extras = null;
                // PSEUDO accepts four actions: segment skip, queue-item skip, previous window and
                // next window. Any other action throws IllegalArgumentException.
                if (SkipToSegmentCustomAction.ACTION_SKIP_TO_SEGMENT.equals(action)) {
                    Pair<String, Bundle> v = SkipToSegmentCustomAction.packSkipToSegmentArgs(args);
                    action = v.first;
                    extras = v.second;
                } else if (SkipToQueueItemCustomAction.ACTION_SKIP_TO_QUEUE_ITEM.equals(action)) {
                    Pair<String, Bundle> v = SkipToQueueItemCustomAction.packSkipToQueueItemArgs(args);
                    // A null pair from packSkipToQueueItemArgs means there is nothing to send, and
                    // this still counts as success.
                    if(v == null) return true;
                    action = v.first;
                    extras = v.second;
                } else if (SkipToPreviousWindowCustomAction.ACTION_SKIP_TO_PREVIOUS_WINDOW.equals(action)) {
                    extras = new Bundle(1);
                    // With no args the flag defaults to true, and a bundle without the key also
                    // reads as true.
                    boolean respectMaxPosition = args == null || args
                            .getBoolean(SkipToPreviousWindowCustomAction.ACTION_RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS, true);
                    extras.putBoolean(MediaSessionCallback.RESPECT_MAX_POSITION_FOR_SEEK_TO_PREVIOUS,
                            respectMaxPosition);
                    action = MediaSessionCallback.COMMAND_SKIP_TO_PREVIOUS_WINDOW;
                } else if (SkipToNextWindowCustomAction.ACTION_SKIP_TO_NEXT_WINDOW.equals(action)) {
                    action = MediaSessionCallback.COMMAND_SKIP_TO_NEXT_WINDOW;
                } else {
                    throw new IllegalArgumentException();
                }
                mp.onCustomAction(action, extras);
                break;
            }
            // CAST accepts only segment and queue-item skips. The window skips throw
            // IllegalArgumentException on this path.
            case CAST:
                MediaSessionBridge cp = getCastPlayer();
                Objects.requireNonNull(cp);
                Bundle extras = null;
                if (SkipToSegmentCustomAction.ACTION_SKIP_TO_SEGMENT.equals(action)) {
                    Pair<String, Bundle> v =
                            SkipToSegmentCustomAction.packSkipToSegmentArgs(args);
                    action = v.first;
                    extras = v.second;
                } else if (SkipToQueueItemCustomAction.ACTION_SKIP_TO_QUEUE_ITEM.equals(action)) {
                    Pair<String, Bundle> v =
                            SkipToQueueItemCustomAction.packSkipToQueueItemArgs(args);
                    if(v == null) return true;
                    action = v.first;
                    extras = v.second;
                } else {
                    throw new IllegalArgumentException();
                }
                cp.handleCustomAction(action, extras);
                break;
            case SESSION:
                // Same checks as getTransportControls, except that the custom action is matched by
                // name in the state's custom actions rather than by an action bit.
                MediaControllerCompat.TransportControls mt = null;
                if(controllerActive) {
                    MediaControllerCompat mc = getSessionController();
                    if(mc != null) {
                        PlaybackStateCompat state = mc.getPlaybackState();
                        if(state != null && null != AppHelpers.findCustomAction(state.getCustomActions(), action)) {
                            mt = mc.getTransportControls();
                        }
                    }
                }
                if(mt == null) {
                    return false;
                }
                // args pass through unchanged here, unlike on the PSEUDO and CAST paths.
                mt.sendCustomAction(action, args);
                break;
            default:
                throw new IllegalStateException();
        }
        return true;
    }

    /**
     * Sends the skip-to-segment custom action with the offset in milliseconds and, when queueId is
     * not null, the target segment id. Returns false if the current state lacks that action.
     * Example: seekTo(7, 30 s) puts 30000 under the offset key and 7 under the id key.
     */
    public final boolean seekToPosition(Long queueId, Duration position) {
        final String actionName = SkipToSegmentCustomAction.ACTION_SKIP_TO_SEGMENT;
        PlaybackStateCompat state = getPlaybackState();
        PlaybackStateCompat.CustomAction seekCustomAction = state == null
                ? null : AppHelpers.findCustomAction(state.getCustomActions(), actionName);
        if(seekCustomAction == null) {
            return false;
        }
        Bundle args = new Bundle(2);
        args.putLong(SkipToSegmentCustomAction.EXTRA_SEGMENT_OFFSET, position.toMillis());
        if(queueId != null) {
            args.putLong(SkipToSegmentCustomAction.EXTRA_SEGMENT_ID, queueId);
        }
        return performCustomAction(seekCustomAction, args);
    }

    /**
     * The state must list the action first. After that, only ACTION_REWIND and ACTION_FAST_FORWARD
     * are handled, and any other listed action reaches an IllegalStateException.
     */
    public final boolean seekAction(long action) {
        PlaybackStateCompat state = getPlaybackState();
        if(state == null || !AppHelpers.hasPlaybackAction(action, state)) {
            return false;
        }
        switch (playerType) {
            case SESSION:
                MediaControllerCompat.TransportControls mt = getTransportControls(action);
                if(mt == null) {
                    return false;
                }
                if(action == PlaybackStateCompat.ACTION_REWIND) {
                    mt.rewind();
                } else if(action == PlaybackStateCompat.ACTION_FAST_FORWARD) {
                    mt.fastForward();
                } else {
                    throw new IllegalStateException();
                }
                return true;
            default:
                // The nested switch separates PSEUDO and CAST, because SESSION has already
                // returned.
                switch (playerType) {
                    case PSEUDO:
                        PlaybackQueueController mp = getLocalPlayer();
                        PlaybackQueueController.PositionUpdateTask pt = null;
                        if(action == PlaybackStateCompat.ACTION_REWIND) {
                            long id = mp.activeQueueId();
                            // The local player's own built state is checked again for the rewind
                            // bit, and its seek-back extra gives the step in milliseconds.
                            if(id != -1L && mp.queueItems() != null
                                    && 0L != (mp.buildPlaybackState().getActions() & PlaybackStateCompat.ACTION_REWIND)) {
                                Duration offset = Duration.ofMillis(AppHelpers.getBundleLong(
                                        mp.buildPlaybackState().getExtras(), PlaybackStates.EXTRA_SEEK_BACK_DURATION));
                                // Only a negative seek-back value moves the position. Zero or a
                                // positive value leaves pt null, so the result is false. Example:
                                // an extra of -10000 gives seekBy(id, -10 s).
                                if (!offset.isZero()) {
                                    if (offset.isNegative()) {
                                        pt = mp.seekBy(id, offset);
                                    }
                                }
                            }
                        } else if(action == PlaybackStateCompat.ACTION_FAST_FORWARD) {
                            long id = mp.activeQueueId();
                            if(id != -1L
                                    && mp.queueItems() != null) {
                                // The fast-forward state is built once and used for both the
                                // action bit and the extras.
                                PlaybackStateCompat sstate = mp.buildPlaybackState();
                                if(0L != (sstate.getActions() & PlaybackStateCompat.ACTION_FAST_FORWARD)) {
                                    Duration offset = Duration.ofMillis(AppHelpers.getBundleLong(
                                            sstate.getExtras(), PlaybackStates.EXTRA_SEEK_FORWARD_DURATION));
                                    // Fast-forward needs a strictly positive step, and zero or a
                                    // negative value leaves pt null. Example: 30000 gives
                                    // seekBy(id, 30 s).
                                    if (!offset.isZero()) {
                                        if (!offset.isNegative()) {
                                            pt = mp.seekBy(id, offset);
                                        }
                                    }
                                }
                            }
                        } else {
                            throw new IllegalStateException();
                        }
                        // True only when seekBy returned a task.
                        return pt != null;
                    case CAST:
                        MediaSessionBridge cp = getCastPlayer();
                        PendingResult<RemoteMediaClient.MediaChannelResult> v;
                        if(action == PlaybackStateCompat.ACTION_REWIND) {
                            // The cast bridge works out the step itself. Success means it returned
                            // a pending result.
                            v = cp.performSeekAction(PlaybackStateCompat.ACTION_REWIND);
                        } else if(action == PlaybackStateCompat.ACTION_FAST_FORWARD) {
                            v = cp.performSeekAction(PlaybackStateCompat.ACTION_FAST_FORWARD);
                        } else {
                            throw new IllegalStateException();
                        }
                        return v != null;
                    default:
                        throw new IllegalStateException();
                }
        }
    }

    /**
     * SESSION and PSEUDO both need ACTION_STOP in the session controller's state.
     */
    public boolean stop() {
        switch (playerType) {
            case SESSION:
            case PSEUDO:
                MediaControllerCompat.TransportControls mt = getTransportControls(PlaybackStateCompat.ACTION_STOP);
                if (mt == null) {
                    return false;
                }
                mt.stop();
                return true;
            case CAST:
                // CAST ends the whole cast session, passing true so the receiver stops casting
                // too. It reports true even when the context is gone or no cast context is
                // available.
                Context c = getCastPlayer().contextRef.get();
                if(c != null) {
                    CastContext ps = AppHelpers.getRemoteContextIfAvailable(c);
                    if(ps != null) {
                        ps.getSessionManager().endCurrentSession(true);
                    }
                }
                return true;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Always reads the session controller, whatever playerType is. Returns controls only when the
     * controller is active, a session controller exists, and its state shares at least one bit
     * with flags. Example: ACTION_PLAY against actions ACTION_PLAY|ACTION_PAUSE gives a nonzero
     * AND, so controls are returned. Against ACTION_PAUSE alone the AND is 0, so the result is
     * null.
     */
    public MediaControllerCompat.TransportControls getTransportControls(long flags) {
        MediaControllerCompat.TransportControls mt = null;
        if(controllerActive) {
            MediaControllerCompat mc = getSessionController();
            if(mc != null) {
                PlaybackStateCompat state = mc.getPlaybackState();
                if(state != null && 0L != (flags & state.getActions())) {
                    mt = mc.getTransportControls();
                }
            }
        }
        return mt;
    }

    /**
     * Returns false and does nothing when the type is the same. Otherwise it switches, then calls
     * getQueue, then onQueueUpdated to recompute the item id for the new player, then
     * onPlaybackStateUpdated with the new state if there is one, so the hooks fire for the new
     * player right after a switch.
     */
    public final boolean setPlayerType(PlayerType newType) {
        if(newType == playerType) {
            return false;
        }
        playerType = newType;
        getQueue();
        onQueueUpdated();
        PlaybackStateCompat mps = getPlaybackState();
        if(mps != null) {
            onPlaybackStateUpdated(mps);
        }
        return true;
    }

    /**
     * Each getter reads from the player picked by playerType and returns null when that player is
     * absent.
     */
    public List<MediaSessionCompat.QueueItem> getQueue() {
        switch (playerType) {
            case PSEUDO:
                PlaybackQueueController mp = getLocalPlayer();
                return mp == null ? null : mp.queueItems();
            case CAST:
                MediaSessionBridge cp = getCastPlayer();
                return cp == null ? null : cp.getQueue();
            case SESSION:
                MediaControllerCompat mc = getSessionController();
                return mc == null ? null : mc.getQueue();
            default:
                throw new IllegalStateException();
        }
    }

    public PlaybackStateCompat getPlaybackState() {
        switch (playerType) {
            case PSEUDO:
                PlaybackQueueController mp = getLocalPlayer();
                return mp == null ? null : mp.buildPlaybackState();
            case CAST:
                MediaSessionBridge cp = getCastPlayer();
                return cp == null ? null : cp.getPlaybackState();
            case SESSION:
                MediaControllerCompat mc = getSessionController();
                return mc == null ? null : mc.getPlaybackState();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * The index lookup is delegated to AppHelpers.findActiveQueueIndex with the last index. A
     * result of -1 means no match, and queueIndex then keeps its old value.
     */
    public MediaSessionCompat.QueueItem getCurrentQueueItem() {
        List<MediaSessionCompat.QueueItem> queueItems = getQueue();
        if(queueItems != null) {
            final PlaybackStateCompat state = getPlaybackState();
            if(state != null) {
                int newQueueIndex = AppHelpers.findActiveQueueIndex(queueItems, state, queueIndex);
                if(newQueueIndex == -1) {
                    return null;
                }
                queueIndex = newQueueIndex;
                return queueItems.get(queueIndex);
            }
        }
        return null;
    }

    /**
     * Called from updatePlayerType on every connection event, including repeated ones.
     */
    public void setControllerActive(boolean newValue) {
        controllerActive = newValue;
    }

    /**
     * PSEUDO has no item extras. SESSION returns the controller's session extras. CAST builds a
     * bundle holding the queue item's load time when the media's custom data carries it.
     */
    public Bundle getCurrentItemExtras() {
        Bundle result;
        switch (playerType) {
            case PSEUDO:
                result = null;
                break;
            case SESSION:
                MediaControllerCompat mc = getSessionController();
                result = mc != null ?
                        mc.getExtras() :
                        null;
                break;
            case CAST:
                MediaSessionBridge cp = getCastPlayer();
                result = null;
                if (cp != null) {
                    // For CAST, an empty bundle is returned when the cast player exists but any
                    // link in the session, status, info or custom-data chain is missing.
                    result = new Bundle(1);
                    RemoteMediaClient session = cp.getSession();
                    MediaStatus remote = session == null ? null : session.getMediaStatus();
                    MediaInfo mInfo = remote == null ? null : remote.getMediaInfo();
                    JSONObject mediaExtras = mInfo == null ? null : mInfo.getCustomData();
                    if(mediaExtras != null) {
                        try {
                            // The custom data value is read as epoch milliseconds and stored as a
                            // bundle under the initial-playback-time key. A missing or non-numeric
                            // value throws JSONException, which leaves the bundle empty.
                            Instant audioLoadedTime = Instant.ofEpochMilli(mediaExtras.getLong("queue_item_load_time"));
                            result.putBundle(PlayerMediaBrowserService.EXTRA_INITIAL_PLAYBACK_TIME,
                                    ThreeTenParcelables.instantToBundle(audioLoadedTime));
                        } catch (JSONException skip) {}
                    }
                }
                break;
            default:
                throw new IllegalStateException();
        }
        return result;
    }
}
