/*
 * Keeps a pager of playback segments in step with a media session. New playback states reach
 * onPlaybackStateUpdated, computePositionState turns them into positions (shifted by the host's
 * current range when a TransportHost is attached), and applyPagerPosition moves the pager to the
 * matching page unless the user is dragging it. In the other direction, PagerChangeListener turns
 * drags into debounced seeks through requestSeek and the handler's SEEK_TO_IMMEDIATELY message,
 * while UPDATE_PLAYBACK_POSITION messages re-post themselves to poll progress during playback.
 * refreshQueueAdapter rebuilds the adapter's items from the current queue item's extras. The host
 * is looked up in onAttach and cleared in onDetach, listeners added in onCreate are removed in
 * onDestroy, and lastUpdateTime is the shared marker that decides whether a state counts as newer
 * and whether page moves scroll smoothly.
 */
package app.nowplaying.player;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.app.assist.AssistContent;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import app.episode.PlaybackStates.Flag;

import app.dialog2.PlaybackController;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;
import app.media.customactions.SkipToSegmentCustomAction;

import app.util.AppHelpers;
import app.playback2.BundleKeyExtractor;
import app.playback2.BundleNotEqualPredicate;
import app.playback2.FragmentParentMapper;
import app.playback2.NotSameBundlePredicate;
import app.playback2.SelectedTrackPredicate;
import app.util2.ProgressBarUtils;
import app.util2.ThreeTenParcelables;

import app.feed2.ScheduleLoader;

import app.animation.InverseStepInterpolator;

import com.annimon.stream.function.Function;

import androidx.fragment.app.FragmentManager;

import org.threeten.bp.Duration;

import com.annimon.stream.iterator.LazyIterator;

import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import org.threeten.bp.Instant;
import com.annimon.stream.operator.ObjDropWhile;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjTakeWhile;
import com.annimon.stream.function.Predicate;

/**
 * Subclasses supply the adapter and the pager; either may be null, and the methods here that touch
 * them check for that first, apart from the CONNECTED branch of updatePlayerType.
 */
public abstract class BaseTransportFragment
        extends PlaybackController
        implements TransportHost.Listener,
                   BasePlayerSegmentFragment.PlayerSegmentHost,
                   FragmentCallbacks {

    /**
     * Set in onAttach to the nearest TransportHost among the parent fragments and the activity;
     * null when none implements it, and reset to null in onDetach.
     */
    public TransportHost carousel;
    /**
     * Zero until onCreate reads it from resources; while it is zero, DEBOUNCE requests in
     * requestSeek load at once instead of being queued.
     */
    public Duration seekDebouncePeriod;
    /**
     * The listener added in onCreate is removed again in onDestroy, where this field is also set
     * to null.
     */
    public Animator pauseAnimator;

    /**
     * Every message sent here carries a HandlerMessage ordinal in what, and onHandlerMessage
     * converts it back with values(), so reordering the enum changes what queued messages mean.
     */
    public final Handler handler = new Handler(new ParamValueMapper(this));
    public enum HandlerMessage {SEEK_TO_IMMEDIATELY, UPDATE_PLAYBACK_POSITION}

    /**
     * Last-position-update time of the last applied state; zero means none has been applied yet,
     * which lets the next state through updatePositionFromState whatever its time and makes the
     * next page change jump instead of smooth-scroll.
     */
    public long lastUpdateTime;
    /**
     * Counted before ScrobbleGrouper mapping and BundleKeyPredicate filtering, so it can differ
     * from the number of items the adapter shows.
     */
    public int queueSize;

    public abstract BundlePagerAdapter getPagerAdapter();
    public abstract ViewPager2 getPager();

    public BaseTransportFragment() {
        seekDebouncePeriod = Duration.ZERO;
        lastUpdateTime = 0;
    }

    public static final int ZERO = 0;



    /**
     * True only while the pager reports an ongoing drag; a missing pager counts as idle.
     */
    public boolean isPagerBusy() {
        ViewPager2 pager = getPager();
        return pager != null && pager.tracking;
    }


    /**
     * Returns true for both message kinds; a what outside the enum fails at the values() lookup
     * before the switch is reached.
     */
    public boolean onHandlerMessage(Message msg) {
        HandlerMessage type = HandlerMessage.values()[msg.what];
        switch (type) {
            case SEEK_TO_IMMEDIATELY: {
                Duration position = (Duration) msg.obj;
                // The delayed seek is replayed with NONE so it loads immediately instead of
                // queueing itself again.
                requestSeek(position, UpdateMode.NONE);
                break;
            }

            case UPDATE_PLAYBACK_POSITION: {
                if (!isPagerBusy()) {
                    // A message without obj reads the session's current state; one that carries a
                    // state applies that snapshot.
                    PlaybackStateCompat state = msg.obj == null
                        ? super.getPlaybackState()
                        : (PlaybackStateCompat) msg.obj;
                    if (state != null) {
                        updatePositionFromState(state);
                    }
                }

                // schedule another update
                int delay = msg.arg1;
                // arg1 is the repeat period in milliseconds; scheduleProgressUpdate sends 0 when
                // not playing, so that message updates once and the chain ends.
                // Message.obtain(msg) copies what, arg1 and obj because the handled message is
                // recycled after dispatch.
                if (delay > ZERO) {
                    msg.getTarget().sendMessageDelayed(Message.obtain(msg), delay);
                }
                break;
            }

            default: throw new IllegalStateException();
        }

        return true;
    }


    /**
     * Forces the current state through by clearing lastUpdateTime first; nothing happens unless
     * the fragment is added, its receiver is registered, it is visible and the screen is
     * interactive.
     */
    public final void refreshPlaybackState() {
        boolean valid =
                isAdded() && receiverRegistered &&
                getUserVisibleHint() && isScreenInteractive();
        if (!valid) return;

        lastUpdateTime = ZERO;
        var state = super.getPlaybackState();
        if (state != null) {
            onPlaybackStateUpdated(state);
        }
    }

    public void updatePositionFromState(PlaybackStateCompat state) {
        boolean valid =
                isAdded() && receiverRegistered &&
                getUserVisibleHint() && isScreenInteractive();
        if (!valid) return;

        long currentTime = state.getLastPositionUpdateTime();
        // A state without an update time carries no usable position and is skipped.
        if (currentTime == ZERO) return;
        // Applies only the first state or a strictly newer one: with lastUpdateTime 5000 a state
        // stamped 5000 is ignored and one stamped 5001 is applied.
        if (lastUpdateTime == ZERO ||
                currentTime > lastUpdateTime) {
            applyPlaybackState(state);
        }
    }


    /**
     * The finally block records the state's time even if computing or applying it throws, so the
     * same state is not retried on every poll.
     */
    public void applyPlaybackState(PlaybackStateCompat state) {
        try {
            PositionState ps = computePositionState(state);
            Duration duration = Duration.ofMillis(state.getPosition());
            Duration bufferedDuration = Duration.ofMillis(state.getBufferedPosition());
            // The first two arguments are the raw session positions; the last three are the
            // host-adjusted values from computePositionState.
            applyPagerPosition(duration, bufferedDuration,
                ps.position, ps.bufferedPosition, ps.duration);
        } finally {
            lastUpdateTime = state.getLastPositionUpdateTime();
        }
    }


    /**
     * Picks the page that holds adjustedPosition through adapter.findIndex, passing the current
     * page as the starting hint.
     */
    public void applyPagerPosition(
            Duration position, Duration bufferedPosition,
            Duration adjustedPosition, Duration adjustedBufferedPosition,
            Duration adjustedDuration) {
        // Read before any return: once a state has been applied the pager scrolls smoothly, and
        // after a reset to zero it jumps.
        boolean smoothScroll = lastUpdateTime != ZERO;
        boolean valid =
                isAdded() && receiverRegistered &&
                getUserVisibleHint() && isScreenInteractive();
        if (!valid) return;

        var pager = getPager();
        var adapter = pager == null
        ? null : (BundlePagerAdapter) pager.getAdapter();
        // The pager is never moved while the user is dragging it or while it has no adapter.
        if (pager == null || pager.tracking || adapter == null) return;

        if (carousel != null) {
            // Undoes the range that computePositionState added: a session position of 30 s with a
            // range of 60 s arrives as 90 s and is looked up again at 30 s.
            adjustedPosition = adjustedPosition.minus(carousel.getCurrentRange());
        }

        int currentIndex = pager.getCurrentItem();
        int newIndex = adapter.findIndex(adjustedPosition, currentIndex);
        // -1 means no page matched, and the current page stays.
        if (newIndex != -1 && currentIndex != newIndex) {
            pager.setCurrentItem(newIndex, smoothScroll);
        }
    }


    /**
     * Swiping is enabled only while the controller is active and the session lists the
     * skip-to-segment custom action.
     */
    public void updateEnabledState(
            long actions, List<PlaybackStateCompat.CustomAction> customActions) {
        ViewGroup pager = getPager();
        if (pager != null) {
            final boolean enabled =
                    controllerActive && AppHelpers.findCustomAction(customActions,
                        SkipToSegmentCustomAction.ACTION_SKIP_TO_SEGMENT) != null;
            pager.setEnabled(enabled);
        }
    }

    public void onPlaybackModeChanged(int state, EnumSet<Flag> modes) {
        // Any mode change re-evaluates whether the position poll should keep running.
        scheduleProgressUpdate();
    }


    // the carousel is provided by the nearest ancestor fragment or by the activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stream.iterate climbs getParentFragment() until it yields null, the activity is added as
        // the last candidate, and select keeps only TransportHost instances, so the closest one
        // wins.
        carousel = (TransportHost) Stream.concat(Stream.iterate(getParentFragment(), Predicate.Util.notNull(), FragmentParentMapper.INSTANCE),
                Stream.of(new FragmentActivity[]{getActivity()})).select(TransportHost.class).findFirst()
                .orElse(null);
    }


    @Override
    public void onScreenStateChanged(boolean focused) {
        // Rescheduling first means losing screen focus cancels the poll, since
        // scheduleProgressUpdate removes pending updates before its validity check fails.
        scheduleProgressUpdate();
        if (focused) {
            refreshPlaybackState();
        }
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        updateControlsState();

        // On becoming visible the time marker is cleared so the current state is pushed even if it
        // is not newer than the last one applied.
        if (isAdded() && receiverRegistered && visible) {
            lastUpdateTime = 0;
            var state = super.getPlaybackState();
            if (state != null) {
                onPlaybackStateUpdated(state);
            }
        }
        if (visible) {
            refreshPlaybackState();
        }

        // Runs last so that hiding cancels the poll and showing restarts it according to the state
        // just applied.
        scheduleProgressUpdate();
    }

    public void refreshControls() {
        updateControlsState();
    }


    public void onSeekRangeChanged(Duration position, Duration adjustedPosition) {}

    /**
     * Returns false only when an immediate load fails; a debounced request returns true before
     * anything is loaded. While the pager is being dragged no seek is issued and no page is moved,
     * but onSeekRangeChanged still receives the position, passed unchanged as both arguments.
     */
    public boolean requestSeek(Duration position, UpdateMode mode) {
        ViewPager2 pager = getPager();
        boolean tracking = pager != null && pager.tracking;
        if (!tracking && !isPagerBusy()) {
            // now enqueue the final playback position
            boolean debounce = mode == UpdateMode.DEBOUNCE && !seekDebouncePeriod.isZero();
            if (debounce) {
                // enqueue a seek event
                handler.removeMessages(HandlerMessage.SEEK_TO_IMMEDIATELY.ordinal());
                Message message = handler.obtainMessage(
                    HandlerMessage.SEEK_TO_IMMEDIATELY.ordinal(), position);
                handler.sendMessageDelayed(message, seekDebouncePeriod.toMillis());
            } else {
                if (!loadMedia(position)) {
                    return false;
                }
            }
        }

        var adjustedPosition = position;
        if (pager != null && !tracking) {
            var adapter = (BundlePagerAdapter) pager.getAdapter();
            if (adapter != null) {
                int currentIndex = pager.getCurrentItem();
                // The page is found with findChapterAtPosition over adapter.items, starting from
                // the current page; -1 leaves the pager where it is.
                int newIndex = AppHelpers.findChapterAtPosition(adapter.items, position, currentIndex);
                if (newIndex != -1 && newIndex != currentIndex) {
                    pager.setCurrentItem(newIndex, true);
                }

                if (carousel != null) {
                    // The position is shifted by the host's range only when an adapter exists;
                    // otherwise onSeekRangeChanged receives the unshifted position twice.
                    adjustedPosition = position.minus(carousel.getCurrentRange());
                }
            }
        }
        onSeekRangeChanged(position, adjustedPosition);

        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Resources p = getResources();
        seekDebouncePeriod = Duration.ofMillis(
                p.getInteger(R.integer.transport_seek_debounce_period));

        // onAttach runs before onCreate, so carousel is already resolved here and the listener is
        // added once per creation.
        if (carousel != null) {
            // Paired with removeListener in onDestroy.
            carousel.addListener(this);
        }

        pauseAnimator = AnimatorInflater.loadAnimator(requireContext(), R.animator.transport_paused).clone();
        // When the animation ends, animatorListener passes it to AppHelpers.setCurrentPlayTime
        // with 0.
        pauseAnimator.setInterpolator(new InverseStepInterpolator(0.5f));
        pauseAnimator.addListener(animatorListener);

        var fm = requireActivity().getSupportFragmentManager();
        // The true argument registers recursively, so dialogs created in child fragment managers
        // also reach fragmentCallbacks.
        fm.registerFragmentLifecycleCallbacks(fragmentCallbacks, true);

        updateControlsState();
    }

    /**
     * Decides whether the adapter accepts user input; called from onCreate, visibility changes,
     * tracking changes and dialog creation or destruction.
     */
    public final void updateControlsState() {
        var pa = getPagerAdapter();
        if (pa != null) {
            // Because of the && short-circuit, requireActivity below runs only when getActivity()
            // returned an activity, so it cannot throw here.
            boolean enabled = getActivity() != null && getUserVisibleHint() && ! isPagerBusy();

            // disallow user interaction while a dialog fragment is shown
            enabled = enabled &&
                      AppHelpers.findFragmentOfType(requireActivity().getSupportFragmentManager().getFragments(),
                              DialogFragment.class, true) == null;
            pa.setUserVisible(enabled);
        }
    }

    /**
     * Always clears any pending poll first, so this call leaves at most one
     * UPDATE_PLAYBACK_POSITION message queued, and when the fragment is not in a usable state
     * nothing is queued, which ends polling.
     */
    public final void scheduleProgressUpdate() {
        handler.removeMessages(HandlerMessage.UPDATE_PLAYBACK_POSITION.ordinal());

        boolean valid =
                isAdded() && receiverRegistered &&
                getUserVisibleHint() && isScreenInteractive();
        if (!valid) return;

        var state = super.getPlaybackState();
        // No session state is treated as STATE_NONE with no flags.
        final int pstate = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
        Bundle extras = state == null ? null : state.getExtras();
        EnumSet<Flag> modes = extras == null ? EnumSet.noneOf(Flag.class)
            : (EnumSet<Flag>) extras.getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS);

        // Playing: arg1 carries the resource period and the message goes out now, so the first
        // update is immediate and onHandlerMessage re-posts it each period. Not playing: arg1 is 0
        // and exactly one update runs.
        if (AppHelpers.isPlayingState(pstate, modes)) {
            final int updatePeriod =
                    getResources().getInteger(R.integer.transport_progress_update_period);
            handler.obtainMessage(HandlerMessage.UPDATE_PLAYBACK_POSITION.ordinal(),
                    updatePeriod, ZERO).sendToTarget();
        } else {
            // force an update and then stop
            handler.obtainMessage(HandlerMessage.UPDATE_PLAYBACK_POSITION.ordinal(),
                    ZERO, ZERO).sendToTarget();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistration sits in try so super.onDestroy runs even if one of these steps throws.
        try {
            // The same fragmentCallbacks instance registered in onCreate is passed back so the
            // registration is matched.
            var fm = requireActivity().getSupportFragmentManager();
            fm.unregisterFragmentLifecycleCallbacks(fragmentCallbacks);

            if (carousel != null) {
                carousel.removeListener(this);
            }

            if (pauseAnimator != null) {
                pauseAnimator.removeListener(animatorListener);
                pauseAnimator = null;
            }
        } finally {
            super.onDestroy();
        }
    }

    /**
     * The two playing levels are level_animated_play_pause and level_static_pause; if the drawable
     * already shows the requested state nothing changes, so repeated calls do not restart an
     * animation.
     */
    public void animatePlayPause(LevelListDrawable drawable, boolean playing, boolean animated) {
        int currentLevel = drawable.getLevel();
        Resources resources = getResources();
        boolean currentlyPlaying = false;
        Iterator levels = Stream.of(new Integer[]{
                    R.integer.level_animated_play_pause,
                    R.integer.level_static_pause}).iterator();
        while (levels.hasNext()) {
            if (currentLevel == resources.getInteger((Integer) levels.next())) {
                currentlyPlaying = true;
                break;
            }
        }
        if (currentlyPlaying == playing) return;

        int newLevel = getLevelForState(playing, animated);
        drawable.setLevel(newLevel);
        if (animated) {
            // When animated, the child selected by the new level is cast to Animatable, and it is
            // started only if it is not already running.
            var drawable2 = (Animatable) drawable.getCurrent();
            if (!drawable2.isRunning()) {
                drawable2.start();
            }
        }
    }


    /**
     * Shared instance so onDestroy can remove exactly the listener that onCreate added.
     */
    public final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            AppHelpers.setCurrentPlayTime(animation, 0);
        }
    };

    /**
     * Restarting needs ACTION_SEEK_TO in the session's actions; with no session state the actions
     * count as 0 and the result is false.
     */
    @Override
    public boolean canRestart() {
        PlaybackStateCompat state = super.getPlaybackState();
        return 0L !=
                ((state == null ? 0L : state.getActions()) & PlaybackStateCompat.ACTION_SEEK_TO);
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; only fragment creation and destruction
     * are watched.
     */
    public final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
            // Only fragments of type DialogFragment trigger a re-check, since updateControlsState disables
            // input while one is present.
            if (f instanceof DialogFragment) {
                updateControlsState();
            }
        }

        @Override
        public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
            if (f instanceof DialogFragment) {
                updateControlsState();
            }
        }
    };

    /**
     * Result of computePositionState; position and bufferedPosition are clamped to zero or more,
     * while duration is null when there is neither a host slot nor an EXTRA_DURATION extra.
     */
    public static final class PositionState {
        public final Duration position;
        public final Duration bufferedPosition;
        public final Duration duration; // nullable

        public PositionState(Duration position, Duration bufferedPosition,
                             Duration duration) {
            this.position = position;
            this.bufferedPosition = bufferedPosition;
            this.duration = duration;
        }
    }


    @Override
    public void onDestroyView() {
        try {
            ViewPager pager = getPager();
            if (pager != null) {
                // The adapter is detached together with the view; updatePlayerType attaches
                // getPagerAdapter() again when the connection becomes CONNECTED and the pager
                // holds a different adapter.
                pager.setAdapter(null);
            }
        } finally {
            super.onDestroyView();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared after detaching; every use of carousel in this class checks for null.
        carousel = null;
    }


    @Override
    public void onProvideAssistContent(AssistContent outContent) {
        // Assist content comes from the page fragment currently shown, or stays empty when there
        // is none.
        BasePlayerSegmentFragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onProvideAssistContent(outContent);
        }
    }

    @Override
    public void updatePlayerType(ConnectionState connectionState) {
        super.updatePlayerType(connectionState);

        // Order matters: the queue and the current queue id are refreshed first, and
        // updateCurrentQueueId rebuilds the adapter through refreshQueueAdapter, so the state
        // pushed below positions the pager over the new items.
        getQueue();
        updateCurrentQueueId();

        var state = super.getPlaybackState();
        if (state != null) {
            onPlaybackStateUpdated(state);
        }

        if (connectionState == ConnectionState.CONNECTED) {
            var pager = getPager();
            BundlePagerAdapter pagerAdapter = getPagerAdapter();
            if (pagerAdapter != null && pager.getAdapter() != pagerAdapter) {
                pager.setAdapter(pagerAdapter);
            }

            if (state != null) {
                // applyPlaybackState skips the time check in updatePositionFromState, so a newly
                // attached adapter is positioned even for a state already seen.
                applyPlaybackState(state);
            }
        }
    }

    @Override
    public void updateCurrentQueueId() {
        super.updateCurrentQueueId();
        refreshQueueAdapter();
    }


    @Override
    public void onSessionEvent(String event, Bundle extras) {
        // Only segment transitions re-push the current state; other events are ignored.
        if (PlayerMediaBrowserService.SEGMENT_TRANSITION_ACTION.equals(event)) {
            var playbackState = super.getPlaybackState();
            if (playbackState != null) {
                onPlaybackStateUpdated(playbackState);
            }
        }
    }


    /**
     * Rebuilds the adapter's items, ids and info URI from the current queue item's extras; with no
     * queue item the adapter is emptied and the ids and URI become null.
     */
    public final void refreshQueueAdapter() {
        var pagerAdapter = getPagerAdapter();
        if (pagerAdapter == null) return;

        List<Bundle> segments;
        final Integer minId, maxId;
        final Uri infoUrl;

        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        if (item == null) {
            segments = Collections.emptyList();
            minId = maxId = null;
            infoUrl = null;
        } else {
            MediaDescriptionCompat desc = item.getDescription();
            Bundle descExtras = desc.getExtras();
            minId = AppHelpers.getBundleInteger(descExtras, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
            maxId = AppHelpers.getBundleInteger(descExtras, MediaSessionCallback.DESCRIPTION_EPISODE_ID);
            infoUrl = descExtras.getParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL);

            // SEGMENTS is read as the full list; the block below may trim it before it reaches the
            // adapter.
            segments = descExtras.getParcelableArrayList(MediaSessionCallback.SEGMENTS);

            // Trimming needs a current host slot and an initial playback time in the item extras;
            // without either the list is kept whole.
            if (carousel != null) {
                ScheduleLoader.Slot slot = carousel.currentEntry();
                if (slot != null) {
                    Bundle extras = getCurrentItemExtras();
                    if (extras != null && extras.containsKey(
                            PlayerMediaBrowserService.EXTRA_INITIAL_PLAYBACK_TIME)) {
                        Instant initialPlaybackTime = ThreeTenParcelables.readInstant(
                            extras.getBundle(PlayerMediaBrowserService.EXTRA_INITIAL_PLAYBACK_TIME));

                        Stream segmentStream = Stream.of(segments);
                        Iterator matching = new ObjFilter<>(segmentStream.iterator(),
                            new SelectedTrackPredicate(initialPlaybackTime, slot));
                        Optional first;
                        // Only the first segment accepted by SelectedTrackPredicate is taken; with
                        // no match scrobbleBundle stays null.
                        if (matching.hasNext()) {
                            first = Optional.of(matching.next());
                        } else {
                            first = Optional.empty();
                        }
                        Bundle scrobbleBundle = (Bundle) first.orElse(null);

                        // Takes the segments before scrobbleBundle and maps each through
                        // BundleKeyExtractor; if the match is the first segment this yields
                        // nothing, allNull stays true and the list is left unchanged.
                        Iterator mapped = new ObjMap<>(
                            new ObjTakeWhile<>(new LazyIterator<>(segments), new NotSameBundlePredicate(scrobbleBundle)),
                            BundleKeyExtractor.INSTANCE);
                        // the segments are replaced unless every mapped value is null
                        boolean allNull = true;
                        while (mapped.hasNext()) {
                            if (mapped.next() != null) {
                                allNull = false;
                                break;
                            }
                        }
                        if (!allNull) {
                            // Drops segments until the one equal to scrobbleBundle, so the trimmed
                            // list starts with it.
                            Iterator replaced = new ObjDropWhile<>(
                                new LazyIterator<>(segments), new BundleNotEqualPredicate(scrobbleBundle));
                            // The collector is driven by hand: supplier, then accumulator for each
                            // element, then the finisher when there is one; the result is
                            // unmodifiable.
                            Collector collector = Collectors.toUnmodifiableList();
                            Object container = ((Collector) collector).supplier().get();
                            while (replaced.hasNext()) {
                                Object segment = replaced.next();
                                ((Collector) collector).accumulator().accept(container, segment);
                            }
                            Function finisher = ((Collector) collector).finisher();
                            segments = (List<Bundle>) (finisher != null ? finisher.apply(container) : container);
                        }
                    }
                }
            }
        }
        queueSize = segments.size();

        // select drops any entry that is not a Bundle, mapIndexed passes each one with its index
        // to ScrobbleGrouper, and BundleKeyPredicate filters the mapped results.
        Stream bundles = Stream.of(segments)
            .select(Bundle.class)
            .mapIndexed(ScrobbleGrouper.INSTANCE);
        Iterator iterator = new ObjFilter<>(bundles.iterator(), BundleKeyPredicate.INSTANCE);
        Collector collector = Collectors.toUnmodifiableList();
        Object container = ((Collector) collector).supplier().get();
        while (iterator.hasNext()) {
            Object bundle = iterator.next();
            ((Collector) collector).accumulator().accept(container, bundle);
        }
        Function finisher = ((Collector) collector).finisher();
        List<Bundle> items = (List<Bundle>) (finisher != null ? finisher.apply(container) : container);
        // All four fields are assigned before pagerAdapter.notifyDataSetChanged() so it runs with a consistent set of
        // values.
        pagerAdapter.items = items;
        pagerAdapter.minId = minId;
        pagerAdapter.maxId = maxId;
        pagerAdapter.uri = infoUrl;
        pagerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat state) {
        super.onPlaybackStateUpdated(state);

        int pstate = state.getState();
        EnumSet<Flag> modes = state.getExtras() == null ? EnumSet.noneOf(Flag.class)
            : (EnumSet<Flag>) state.getExtras().getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS);
        onPlaybackModeChanged(pstate, modes);
        updateEnabledState(state.getActions(), state.getCustomActions());
        updatePositionFromState(state);
    }




    @Override
    public TransportHost getPlaybackSession() {
        // May be null when no TransportHost was found or after onDetach.
        return carousel;
    }

    @Override
    public boolean acceptsSegment(BasePlayerSegmentFragment fragment) {
        final var pagerAdapter = getPagerAdapter();
        // Only the fragment held in pagerAdapter.primaryItem is accepted; without an adapter nothing is.
        return pagerAdapter != null ? fragment == pagerAdapter.primaryItem : false;
    }

    @Override
    public void onTransportChanged(TransportHost carousel) {
        refreshQueueAdapter();

        PlaybackStateCompat state = super.getPlaybackState();
        if (state != null) {
            applyPlaybackState(state);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Starts or cancels the poll before the forced refresh applies the current state.
        scheduleProgressUpdate();
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // After stopping, the poll is re-evaluated through the same validity checks, and nothing
        // is re-queued when they fail.
        scheduleProgressUpdate();
    }


    @Override
    public boolean restartSegment(BasePlayerSegmentFragment fragment) {
        // Seeks to the start of the fragment's segment and returns seekTo's result.
        return seekTo(fragment.getSegmentId(), Duration.ZERO);
    }


    /**
     * Only DEBOUNCE changes requestSeek's behaviour; NONE and THROTTLE both load immediately.
     */
    public enum UpdateMode {
        NONE,
        THROTTLE,
        DEBOUNCE
    }


    @Override
    public void setControllerActive(boolean active) {
        // controllerActive feeds updateEnabledState, so the current state is pushed again to apply
        // the flag at once.
        controllerActive = active;

        var currentPlaybackState = super.getPlaybackState();
        if (currentPlaybackState != null) {
            onPlaybackStateUpdated(currentPlaybackState);
        }
    }


    /**
     * Null when the adapter or the pager is missing or when the current index lies outside 0 to
     * getCount() - 1.
     */
    public BasePlayerSegmentFragment getCurrentFragment() {
        ViewPager pager = getPager();
        BundlePagerAdapter pagerAdapter = getPagerAdapter();
        BasePlayerSegmentFragment fragment =
                pagerAdapter == null || pager == null ? null
                : (BasePlayerSegmentFragment) (pager.getCurrentItem() >= 0 &&
                                               pager.getCurrentItem() < pagerAdapter.getCount() ?
                                                   pagerAdapter.getFragment(pager.getCurrentItem()) : null);

        return fragment;
    }


    /**
     * Turns drags into seeks: while tracking, each scroll step interpolates a position between the
     * starts of the two visible pages and requests a debounced seek, and settling on a page seeks
     * to that segment's start.
     */
    public class PagerChangeListener extends ViewPager2.PageTrackingAdapter {

        /**
         * Caches the last findChapterAtPosition result under the state's update time, so scroll
         * callbacks for the same state do not search again.
         */
        public long lastSegmentTime = 0;
        public int lastSegmentIndex = -1;


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            ViewPager2 pager = getPager();
            if (pager == null || ! pager.tracking) return;

            // An offset of exactly 1 is moved onto the next page at 0: page 2 at 1.0 becomes page
            // 3 at 0.0.
            if (positionOffset == 1) {
                ++position;
                positionOffset = 0f;
            }

            final PlaybackStateCompat state = getPlaybackState();
            Pair<Duration, Duration> pair = null;
            if (state != null) {
                final long time = state.getLastPositionUpdateTime();

                // interpolate between the start offsets of the adjacent pages
                if (time != ZERO) {
                    BundlePagerAdapter adapter =
                            (BundlePagerAdapter) getPager().getAdapter();
                    if (adapter != null) {
                        final int maxPosition = adapter.getCount();
                        // Needs a following page to interpolate toward, so dragging on the last
                        // page seeks nothing.
                        if (position + 1 < maxPosition) {
                            Duration nextPosition = Duration.ofMillis(state.getPosition());
                            int index;
                            if (time == lastSegmentTime) {
                                index = lastSegmentIndex;
                            } else {
                                lastSegmentTime = time;
                                index = lastSegmentIndex = AppHelpers.findChapterAtPosition(
                                    adapter.items, nextPosition, position);
                            }

                            // The page holding the playing position uses the live position instead
                            // of its start offset, so the interpolation starts from where playback
                            // is.
                            Duration current =
                                    position == index ? nextPosition :
                                    Duration.ofMillis(adapter.items.get(position).getLong(
                                        MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET));
                            Duration next =
                                    position + 1 == index ? nextPosition :
                                    Duration.ofMillis(adapter.getBundle(position + 1).getLong(
                                        MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET));
                            pair = Pair.create(current, next);
                        }
                    }
                }
            }
            if (pair == null) return;

            Duration current = pair.first;
            Duration delta = pair.second.minus(current);
            // With current 60 s, next 180 s and offset 0.25, delta is 120000 ms, 0.25 × 120000 =
            // 30000, and the seek target is 90 s.
            current = current.plusMillis((long) (positionOffset * delta.toMillis()));
            requestSeek(current, UpdateMode.DEBOUNCE);
        }

        @Override
        public void onTrackingChanged(boolean tracking) {
            // isPagerBusy changes with tracking, so the adapter's input state is recomputed.
            refreshControls();
        }

        @Override
        public void onPageSettled(int position) {
            final var pager = getPager();
            var adapter = pager == null ? null : (BundlePagerAdapter) pager.getAdapter();
            if (adapter == null || position >= adapter.getCount()) return;

            // A settle with tracking false issues no seek.
            if (pager.tracking) {
                long segmentId = adapter.getItemId(position);
                if (seekToPosition(segmentId, Duration.ZERO)) {
                    // A pending poll is pushed back one full period, so the next position update
                    // comes a period after this seek instead of on the old schedule.
                    if (handler.hasMessages(
                            HandlerMessage.UPDATE_PLAYBACK_POSITION.ordinal())) {
                        handler.removeMessages(
                                HandlerMessage.UPDATE_PLAYBACK_POSITION.ordinal());
                        final int updatePeriod =
                            getResources().getInteger(R.integer.transport_progress_update_period);
                        handler.sendMessageDelayed(
                            handler.obtainMessage(
                                HandlerMessage.UPDATE_PLAYBACK_POSITION.ordinal(),
                                updatePeriod, ZERO),
                            updatePeriod);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            BundlePagerAdapter pagerAdapter = getPagerAdapter();
            if (pagerAdapter != null) {
                // The adapter is told of every page selection, whether it came from a drag or from
                // setCurrentItem.
                pagerAdapter.onItemSelected(position);
            }
        }
    }


    @Override
    public void onSaveState(Bundle outState) {
        FragmentCallbacksKt.dispatchCreate(this, outState);
    }


    public View.OnClickListener createClickListener(
            int state, EnumSet<Flag> modes) {
        // Paused, stopped, idle and error states get SkipClickListener and playing gets
        // ToggleClickListener; buffering depends on isPlayingState with the flags. Any other
        // state, such as STATE_CONNECTING, throws IllegalStateException.
        boolean skip;
        switch (state) {
        case PlaybackStateCompat.STATE_NONE:
        case PlaybackStateCompat.STATE_STOPPED:
        case PlaybackStateCompat.STATE_PAUSED:
        case PlaybackStateCompat.STATE_ERROR:
            skip = true;
            break;
        case PlaybackStateCompat.STATE_PLAYING:
            skip = false;
            break;
        case PlaybackStateCompat.STATE_BUFFERING: {
            boolean playing = AppHelpers.isPlayingState(state, modes);
            skip = !playing;
            break;
        }
        default: throw new IllegalStateException();
        }

        return skip ? new SkipClickListener(this) : new ToggleClickListener(this);
    }

    @Override
    public PlaybackStateCompat getPlaybackState() {
        return super.getPlaybackState();
    }

    public int getLevelForState(boolean playing, boolean animated) {
        // Chooses one of four level resources from the pair of flags; animatePlayPause treats the
        // two playing levels as the current playing state.
        return getResources().getInteger(animated
                ? playing ? R.integer.level_animated_play_pause
                          : R.integer.level_animated_pause_play
                : playing ? R.integer.level_static_pause
                          : R.integer.level_static_play);
    }

    public PositionState getCurrentPositionState() {
        final var state = super.getPlaybackState();
        // Null when the session has no state.
        return state == null ? null : computePositionState(state);
    }

    /**
     * The session's current state takes precedence over the argument, which is used only when the
     * session has none. With a host slot, duration is the slot's time span and both positions are
     * shifted by the host range: position 30 s with a range of 60 s gives 90 s.
     */
    public PositionState computePositionState(PlaybackStateCompat state) {
        var ps = super.getPlaybackState();
        if (ps != null) {
            state = ps;
        }

        Duration duration = Duration.ofMillis(state.getPosition());
        Duration bufferedDuration = Duration.ofMillis(state.getBufferedPosition());
        Duration adjustedDuration = null;
        ScheduleLoader.Slot slot = carousel == null ? null : carousel.currentEntry();
        if (slot == null) {
            Bundle extras = state.getExtras();
            // The sentinel default stands for a missing EXTRA_DURATION and leaves adjustedDuration
            // null.
            long seconds = extras == null
                ? -9223372036854775807L
                : extras.getLong(PlaybackStates.EXTRA_DURATION,
                    -9223372036854775807L);
            if (seconds != -9223372036854775807L) {
                adjustedDuration = Duration.ofMillis(seconds);
            }
        } else {
            adjustedDuration = Duration.between(slot.timeRange.getLower(), slot.timeRange.getUpper());

            Duration rel = carousel.getCurrentRange();
            if (! rel.isZero()) {
                duration = duration.plus(rel);
                bufferedDuration = bufferedDuration.plus(rel);
            }
        }

        // Both results are clamped so they are never below Duration.ZERO.
        duration = duration.compareTo(Duration.ZERO) < 0 ? Duration.ZERO : duration;
        bufferedDuration = bufferedDuration.compareTo(Duration.ZERO) < 0 ? Duration.ZERO : bufferedDuration;
        return new PositionState(duration, bufferedDuration, adjustedDuration);
    }

    /**
     * Converts absolute positions into positions within the segment by subtracting its start
     * offset, then updates the bar in whole seconds: position 125 s, start 100 s and duration 60 s
     * give progress 25 of 60; a null buffered position stays null.
     */
    public Duration updateSegmentProgress(final ProgressBar progress,
            Duration userPosition, Duration userBufferedPosition,
            Bundle segment, boolean animate) {
        String SEGMENTS_DURATION = MediaSessionCallback.SEGMENTS_DURATION;
        // Segments without a duration entry use Duration.ZERO, and that value is returned to the
        // caller.
        Duration duration = segment.containsKey(SEGMENTS_DURATION)
            ? Duration.ofMillis(segment.getLong(SEGMENTS_DURATION))
            : Duration.ZERO;
        Duration startOffset = Duration.ofMillis(segment.getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET));
        userPosition = userPosition.minus(startOffset);
        if (userBufferedPosition != null) {
            userBufferedPosition = userBufferedPosition.minus(startOffset);
        }

        ProgressBarUtils.updateProgress(progress, userPosition.getSeconds(),
            userBufferedPosition == null ? null : userBufferedPosition.getSeconds(), duration.getSeconds(), animate);
        // The description reads the bar's fraction after the update as a whole percent truncated
        // by the cast: 25 of 60 gives 41.
        progress.setContentDescription(
            getString(R.string.description_format_percent_segment_complete,
                (int) (ProgressBarUtils.getProgressFraction(progress) * 100)));

        segment.getLong(MediaSessionCallback.SEGMENTS_VALUE_ID);

        return duration;
    }
}
