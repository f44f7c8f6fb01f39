/*
 * Connects a media session to a player in both directions. The constructor installs
 * SessionCallback on the session, so transport controls, commands, custom actions and prepare
 * requests arrive there. Each request is checked with canDispatch or canPrepare against the
 * actions from buildPlaybackActions before it reaches the player, the queue navigator or the
 * playback preparer. PlayerListener is attached by setPlayer and calls refresh on every player
 * change. refresh rebuilds the custom action map and publishes a playback state whose extras come
 * from buildStateExtras. The setters for the preparer and the custom action providers republish
 * the state at once; setQueueNavigator does not, so its actions appear on the next refresh.
 */
package app.session;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import app.episode.PlaybackInfo;
import app.episode.PlaybackStates;
import app.episode.SleepTimer;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Connects a media session to a player: transport controls of the session go to the player,
 * queue navigation, preparation, commands and custom actions go to the components set here, and
 * every player change is published as a new playback state.
 */
public final class SessionConnector {

    /**
     * Takes commands sent through the session. A receiver gets only the commands it lists.
     */
    public interface CommandReceiver {
        /**
         * Names this receiver answers to, compared with equals; a null array makes onCommand skip
         * the receiver.
         */
        String[] getCommands();

        /**
         * Called at most once per command for this receiver, even if the name is listed twice, and
         * only with a non-null player.
         */
        void onCommand(Player player, String command, Bundle extras, ResultReceiver cb);
    }

    /**
     * Prepares the player for the prepare and play-from actions of the session. The play-from
     * actions first stop the player and set it to play when ready.
     */
    public interface PlaybackPreparer extends CommandReceiver {
        /**
         * Bits of the PlaybackStateCompat prepare and play-from actions. They are ORed into the
         * published actions, and canPrepare checks every prepare or play-from request against
         * them.
         */
        long getSupportedPrepareActions();

        /**
         * Called from SessionCallback.onPrepare after play when ready is cleared, and from onPlay
         * when the player is idle.
         */
        void onPrepare();

        /**
         * Serves both prepare-from-media-id and play-from-media-id; only the play when ready flag
         * set just before tells the two apart.
         */
        void onPrepareFromMediaId(String mediaId, Bundle extras);

        void onPrepareFromSearch(String query, Bundle extras);

        void onPrepareFromUri(Uri uri, Bundle extras);
    }

    /**
     * Publishes the session queue and moves the player through it.
     */
    public interface QueueNavigator extends CommandReceiver {
        /**
         * Only the skip-to-previous, skip-to-next and skip-to-queue-item bits of the result are
         * kept by buildPlaybackActions.
         */
        long getSupportedQueueNavigatorActions(Player player);

        /**
         * Called on every timeline change and by invalidateMediaSessionQueue; on a timeline change
         * it runs before refresh publishes the new state.
         */
        void onTimelineChanged(Player player);

        /**
         * Called from a position discontinuity only when the window index differs from the one
         * PlayerListener saw last.
         */
        void onCurrentWindowIndexChanged(Player player);

        /**
         * Published as the active queue item id; without a navigator UNKNOWN_ID is published
         * instead.
         */
        long getActiveQueueItemId(Player player);

        void onSkipToPrevious(Player player);

        void onSkipToQueueItem(Player player, long id);

        void onSkipToNext(Player player);

        /**
         * Builds the session queue again from the player.
         */
        void invalidateQueue();
    }

    /**
     * One custom action of the playback state. A null action is left out of the state.
     */
    public interface CustomActionProvider {
        /**
         * Found by action string in customActionMap; refresh runs right after it, so the
         * provider's changed custom action is published.
         */
        void onCustomAction(Player player, String action, Bundle extras);

        /**
         * Asked on every refresh; the action string of the result is the key its provider is
         * stored under.
         */
        PlaybackStateCompat.CustomAction getCustomAction(Player player);
    }

    /**
     * Always allowed while a player is set; buildPlaybackActions adds the seeking, skipping and
     * prepare bits on top.
     */
    public static final long BASE_PLAYBACK_ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE
        | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
        | PlaybackStateCompat.ACTION_STOP;

    public final MediaSessionCompat mediaSession;
    public final Looper looper;
    /**
     * Receivers of session commands in insertion order, with no duplicates; the navigator and
     * preparer setters keep their current object in it.
     */
    public final ArrayList<CommandReceiver> commandReceivers = new ArrayList<>();
    /**
     * Handed out by getPlaybackInfo; nothing in this class writes to it.
     */
    public final PlaybackInfo playbackInfo = new PlaybackInfo();

    /**
     * Current player or null; callbacks check it through canDispatch or canPrepare before they use
     * it.
     */
    public Player player;
    public QueueNavigator queueNavigator;
    public PlaybackPreparer playbackPreparer;
    /**
     * Asked in array order on each refresh, which is also the order of the custom actions in the
     * state.
     */
    public CustomActionProvider[] customActionProviders = new CustomActionProvider[0];
    /**
     * Rebuilt on each refresh from the actions returned then, so onCustomAction finds only actions
     * of the last published state. If two providers return the same action string, the later one
     * owns it in the map while both actions are added to the state.
     */
    public Map<String, CustomActionProvider> customActionMap = Collections.emptyMap();

    /**
     * Added to the player position in the published state, in milliseconds.
     */
    public long positionOffset;

    /**
     * Step sizes of the fast forward and rewind actions, in milliseconds. Zero leaves the action
     * out.
     */
    public long fastForwardIncrementMs;
    public long rewindIncrementMs;

    /**
     * Its end goes into the published state; null without a timer.
     */
    public SleepTimer sleepTimer;

    public final PlayerListener playerListener = new PlayerListener();
    public final SessionCallback sessionCallback = new SessionCallback();

    public SessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        // Looper.myLooper is null on a thread without a looper; the main looper is used then.
        looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        // Both flags route media buttons and transport controls to the callback installed next.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
            | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Session callbacks are delivered through a handler on the chosen looper.
        mediaSession.setCallback(sessionCallback, new Handler(looper));
    }

    /**
     * Replaces the player. A null player leaves the session with an empty state.
     */
    public void setPlayer(Player player) {
        // The old player is detached first, so its later events no longer trigger refresh.
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
        // refresh publishes the new state, STATE_NONE for a null player; then the navigator
        // rebuilds the queue for the new player.
        refresh();
        invalidateMediaSessionQueue();
    }

    /**
     * Swaps the navigator in commandReceivers; the published actions are not refreshed here.
     */
    public void setQueueNavigator(QueueNavigator queueNavigator) {
        if (this.queueNavigator != null) {
            commandReceivers.remove(this.queueNavigator);
        }
        this.queueNavigator = queueNavigator;
        if (queueNavigator != null && !commandReceivers.contains(queueNavigator)) {
            commandReceivers.add(queueNavigator);
        }
    }

    /**
     * Swaps the preparer in commandReceivers, then republishes so its prepare actions appear at
     * once.
     */
    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        if (this.playbackPreparer != null) {
            commandReceivers.remove(this.playbackPreparer);
        }
        this.playbackPreparer = playbackPreparer;
        if (playbackPreparer != null && !commandReceivers.contains(playbackPreparer)) {
            commandReceivers.add(playbackPreparer);
        }
        refresh();
    }

    public void setCustomActionProviders(CustomActionProvider... providers) {
        // Null is stored as an empty array so refresh can loop without a check.
        customActionProviders = providers == null ? new CustomActionProvider[0] : providers;
        refresh();
    }

    public void addCommandReceiver(CommandReceiver receiver) {
        if (receiver != null && !commandReceivers.contains(receiver)) {
            commandReceivers.add(receiver);
        }
    }

    public PlaybackInfo getPlaybackInfo() {
        return playbackInfo;
    }

    /**
     * Sends an event to every controller of the session.
     */
    public void sendCustomAction(String event, Bundle extras) {
        mediaSession.sendSessionEvent(event, extras);
    }

    /**
     * Publishes the playback state again.
     */
    public final void refresh() {
        final ArrayList<PlaybackStateCompat.CustomAction> customActions = new ArrayList<>();
        final Map<String, CustomActionProvider> actionMap = new LinkedHashMap<>();
        final Player player = this.player;
        // Without a player the state is STATE_NONE with no actions, and the action map is emptied,
        // so every custom action is ignored until a player is set.
        if (player == null) {
            customActionMap = actionMap;
            mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, 0L, 0f, SystemClock.elapsedRealtime())
                .setActions(0L)
                .setExtras(buildStateExtras(null))
                .build());
            return;
        }

        for (CustomActionProvider provider : customActionProviders) {
            final PlaybackStateCompat.CustomAction action = provider.getCustomAction(player);
            if (action != null) {
                actionMap.put(action.getAction(), provider);
                customActions.add(action);
            }
        }
        customActionMap = actionMap;

        // A player error takes precedence over the playback state, and its message goes into the
        // error fields.
        final ExoPlaybackException error = player.getPlayerError();
        final int state;
        if (error != null) {
            state = PlaybackStateCompat.STATE_ERROR;
        } else {
            state = getSessionState(player.getPlaybackState(), player.getPlayWhenReady());
        }
        final PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder();
        if (error != null) {
            builder.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, error.getMessage());
        }
        final long activeQueueItemId = queueNavigator == null
            ? MediaSessionCompat.QueueItem.UNKNOWN_ID
            : queueNavigator.getActiveQueueItemId(player);
        final PlaybackParameters parameters = player.getPlaybackParameters();
        // Speed is zero unless playing, so controllers that extrapolate from the update time hold
        // the position still; paused at 1.5x publishes speed 0.
        final float speed = state == PlaybackStateCompat.STATE_PLAYING ? parameters.speed : 0f;
        // A negative position is raised to 0 before the offset is added. Example: player position
        // 12000 with offset 3000 publishes 15000; onSeekTo takes the offset off again.
        final long position = Math.max(0L, player.getCurrentPosition()) + positionOffset;

        builder.setActions(buildPlaybackActions(player))
            .setActiveQueueItemId(activeQueueItemId)
            .setBufferedPosition(player.getBufferedPosition())
            .setState(state, position, speed, SystemClock.elapsedRealtime());
        for (PlaybackStateCompat.CustomAction action : customActions) {
            builder.addCustomAction(action);
        }
        builder.setExtras(buildStateExtras(player));
        mediaSession.setPlaybackState(builder.build());
    }

    /**
     * The extras of the published state, under the keys of {@link PlaybackStates}.
     */
    public final Bundle buildStateExtras(Player player) {
        // Eight is only a capacity hint.
        final Bundle extras = new Bundle(8);
        final EnumSet<PlaybackStates.Flag> flags = EnumSet.noneOf(PlaybackStates.Flag.class);
        if (player != null && player.getPlayWhenReady()) {
            flags.add(PlaybackStates.Flag.PLAY_WHEN_READY);
        }
        if (player != null && player.isLoading()) {
            flags.add(PlaybackStates.Flag.LOADING);
        }
        // The flags go in as a serializable EnumSet holding play when ready and loading.
        extras.putSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS, flags);
        // Without a player the extras report STATE_IDLE, an unset duration and speed 1.
        extras.putInt(PlaybackStates.EXTRA_STATE_CODE, player == null ? Player.STATE_IDLE : player.getPlaybackState());
        extras.putLong(PlaybackStates.EXTRA_DURATION, player == null ? C.TIME_UNSET : player.getDuration());
        extras.putLong(PlaybackStates.EXTRA_SEEK_BACK_DURATION, rewindIncrementMs);
        extras.putLong(PlaybackStates.EXTRA_SEEK_FORWARD_DURATION, fastForwardIncrementMs);
        extras.putFloat(PlaybackStates.EXTRA_SPEED, player == null ? 1f : player.getPlaybackParameters().speed);
        // The end is put only when a timer is set and its end is not null.
        final Long sleepTimerEnd = sleepTimer == null ? null : sleepTimer.endSeconds;
        if (sleepTimerEnd != null) {
            extras.putLong(PlaybackStates.EXTRA_SLEEP_TIMER_END, sleepTimerEnd);
        }
        return extras;
    }

    /**
     * Rebuilds the session queue only when both a navigator and a player are set.
     */
    public final void invalidateMediaSessionQueue() {
        if (queueNavigator != null && player != null) {
            queueNavigator.onTimelineChanged(player);
        }
    }

    public final long buildPlaybackActions(Player player) {
        long actions = BASE_PLAYBACK_ACTIONS;
        // Seeking needs a non-empty timeline, no ad playing and a seekable current window; fast
        // forward and rewind also need a step above zero.
        final boolean seekable = !player.getCurrentTimeline().isEmpty()
            && !player.isPlayingAd() && player.isCurrentWindowSeekable();
        if (seekable) {
            actions |= PlaybackStateCompat.ACTION_SEEK_TO;
            if (fastForwardIncrementMs > 0) {
                actions |= PlaybackStateCompat.ACTION_FAST_FORWARD;
            }
            if (rewindIncrementMs > 0) {
                actions |= PlaybackStateCompat.ACTION_REWIND;
            }
        }
        if (queueNavigator != null) {
            // The mask drops any other bits the navigator returns, so it cannot add play, seek or
            // prepare actions.
            actions |= queueNavigator.getSupportedQueueNavigatorActions(player)
                & (PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                    | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                    | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM);
        }
        if (playbackPreparer != null) {
            // The preparer's bits are taken as returned, without a mask.
            actions |= playbackPreparer.getSupportedPrepareActions();
        }
        return actions;
    }

    /**
     * Buffering with play when ready gives BUFFERING, ready with it gives PLAYING, either without
     * it gives PAUSED, ended gives STOPPED, and idle or any other value gives NONE.
     */
    public static int getSessionState(int exoPlayerState, boolean playWhenReady) {
        switch (exoPlayerState) {
            case Player.STATE_BUFFERING:
                return playWhenReady ? PlaybackStateCompat.STATE_BUFFERING
                    : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_READY:
                return playWhenReady ? PlaybackStateCompat.STATE_PLAYING
                    : PlaybackStateCompat.STATE_PAUSED;
            case Player.STATE_ENDED:
                return PlaybackStateCompat.STATE_STOPPED;
            default:
                return PlaybackStateCompat.STATE_NONE;
        }
    }

    /**
     * Builds the action set again on each call, so a request is checked against the current player
     * and components, not the last published state.
     */
    public final boolean canDispatch(long action) {
        return player != null && (buildPlaybackActions(player) & action) != 0;
    }

    /**
     * Clamps the target into 0..duration when the duration is known. Example: duration 60000 turns
     * a target of 75000 into 60000 and a target of -4000 into 0.
     */
    public final void seekTo(Player player, int windowIndex, long positionMs) {
        long durationMs = player.getDuration();
        if (durationMs != C.TIME_UNSET) {
            positionMs = Math.min(positionMs, durationMs);
        }
        player.seekTo(windowIndex, Math.max(positionMs, 0));
    }

    /**
     * Publishes every change of the player.
     */
    public final class PlayerListener implements Player.Listener {
        /**
         * Last window index and count seen; INDEX_UNSET until the first timeline change.
         */
        public int currentWindowIndex = C.INDEX_UNSET;
        public int currentWindowCount = C.INDEX_UNSET;

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            final Player player = SessionConnector.this.player;
            if (player == null) {
                return;
            }
            final int windowCount = timeline.getWindowCount();
            final int windowIndex = player.getCurrentWindowIndex();
            if (queueNavigator != null) {
                queueNavigator.onTimelineChanged(player);
            }
            currentWindowCount = windowCount;
            currentWindowIndex = windowIndex;
            refresh();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
            Player.PositionInfo newPosition, int reason) {
            final Player player = SessionConnector.this.player;
            if (player == null) {
                return;
            }
            // Only a change of window reaches the navigator; a seek within the same window just
            // republishes.
            if (currentWindowIndex != player.getCurrentWindowIndex()) {
                if (queueNavigator != null) {
                    queueNavigator.onCurrentWindowIndexChanged(player);
                }
                currentWindowIndex = player.getCurrentWindowIndex();
            }
            refresh();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            refresh();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            refresh();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            refresh();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            refresh();
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            refresh();
        }
    }

    /**
     * Turns the session's transport controls into player calls.
     */
    public final class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            if (!canDispatch(PlaybackStateCompat.ACTION_PLAY)) {
                return;
            }
            // An idle player is prepared through the preparer first. An ended one is sent to
            // C.TIME_UNSET, a large negative value, which seekTo clamps to 0, the start of the
            // current window.
            if (player.getPlaybackState() == Player.STATE_IDLE) {
                if (playbackPreparer != null) {
                    playbackPreparer.onPrepare();
                }
            } else if (player.getPlaybackState() == Player.STATE_ENDED) {
                seekTo(player, player.getCurrentWindowIndex(), C.TIME_UNSET);
            }
            // Play when ready is set in every case, even for an idle player with no preparer.
            player.setPlayWhenReady(true);
        }

        @Override
        public void onPause() {
            if (canDispatch(PlaybackStateCompat.ACTION_PAUSE)) {
                player.setPlayWhenReady(false);
            }
        }

        @Override
        public void onStop() {
            if (canDispatch(PlaybackStateCompat.ACTION_STOP)) {
                // Clearing the items leaves an empty timeline, which removes the seek actions from
                // the next published state.
                player.stop();
                player.clearMediaItems();
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (canDispatch(PlaybackStateCompat.ACTION_SEEK_TO)) {
                // The session position includes positionOffset, so it is taken off before seeking.
                // Example: offset 3000 and a requested 15000 seek the player to 12000.
                seekTo(player, player.getCurrentWindowIndex(), positionMs - positionOffset);
            }
        }

        @Override
        public void onFastForward() {
            if (canDispatch(PlaybackStateCompat.ACTION_FAST_FORWARD)) {
                // Steps from the player position without the offset; seekTo clamps the sum to the
                // duration.
                seekTo(player, player.getCurrentWindowIndex(),
                    player.getCurrentPosition() + fastForwardIncrementMs);
            }
        }

        @Override
        public void onRewind() {
            if (canDispatch(PlaybackStateCompat.ACTION_REWIND)) {
                seekTo(player, player.getCurrentWindowIndex(),
                    player.getCurrentPosition() - rewindIncrementMs);
            }
        }

        @Override
        public void onSkipToNext() {
            if (queueNavigator != null && canDispatch(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)) {
                queueNavigator.onSkipToNext(player);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (queueNavigator != null && canDispatch(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)) {
                queueNavigator.onSkipToPrevious(player);
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (queueNavigator != null && canDispatch(PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM)) {
                queueNavigator.onSkipToQueueItem(player, id);
            }
        }

        @Override
        public void onCommand(String command, Bundle extras, ResultReceiver cb) {
            if (player == null) {
                return;
            }
            // A command goes to every receiver that lists it.
            final List<CommandReceiver> receivers = new ArrayList<>(commandReceivers);
            // A copy is iterated so a receiver may add or remove receivers while it handles the
            // command.
            for (CommandReceiver receiver : receivers) {
                final String[] commands = receiver.getCommands();
                if (commands == null) {
                    continue;
                }
                for (String name : commands) {
                    if (name.equals(command)) {
                        receiver.onCommand(player, command, extras, cb);
                        // Stops after the first match, so a receiver listing the name twice is
                        // called only once.
                        break;
                    }
                }
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only actions published by the last refresh are in the map.
            final CustomActionProvider provider = customActionMap.get(action);
            if (player != null && provider != null) {
                provider.onCustomAction(player, action, extras);
                refresh();
            }
        }

        @Override
        public void onPrepare() {
            // Preparing without playing clears play when ready before the preparer runs.
            if (canPrepare(PlaybackStateCompat.ACTION_PREPARE)) {
                player.setPlayWhenReady(false);
                playbackPreparer.onPrepare();
            }
        }

        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            if (canPrepare(PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID)) {
                player.setPlayWhenReady(false);
                playbackPreparer.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPrepareFromSearch(String query, Bundle extras) {
            if (canPrepare(PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH)) {
                player.setPlayWhenReady(false);
                playbackPreparer.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public void onPrepareFromUri(Uri uri, Bundle extras) {
            if (canPrepare(PlaybackStateCompat.ACTION_PREPARE_FROM_URI)) {
                player.setPlayWhenReady(false);
                playbackPreparer.onPrepareFromUri(uri, extras);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (canPrepare(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)) {
                // The player is stopped and set to play when ready before preparation, so the new
                // media starts as soon as it is ready.
                player.stop();
                player.setPlayWhenReady(true);
                playbackPreparer.onPrepareFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            if (canPrepare(PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH)) {
                player.stop();
                player.setPlayWhenReady(true);
                playbackPreparer.onPrepareFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            if (canPrepare(PlaybackStateCompat.ACTION_PLAY_FROM_URI)) {
                player.stop();
                player.setPlayWhenReady(true);
                playbackPreparer.onPrepareFromUri(uri, extras);
            }
        }

        /**
         * True only with a player, a preparer and the action among the preparer's supported bits;
         * the play-from callbacks check here too, so their bits must be in
         * getSupportedPrepareActions.
         */
        public boolean canPrepare(long action) {
            return player != null && playbackPreparer != null
                && (playbackPreparer.getSupportedPrepareActions() & action) != 0;
        }
    }
}
