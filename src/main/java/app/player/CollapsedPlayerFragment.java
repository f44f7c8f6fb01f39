/*
 * Drives a collapsed player strip made of a pager of segment pages, a play/pause button, a session
 * progress ring and a segment progress bar. Playback callbacks from the base transport fragment
 * (applyPagerPosition, onSeekRangeChanged, onPlaybackModeChanged, updateEnabledState) refresh the
 * bars, the ring drawable and the button. A SessionListener, found on attach, takes the bottom
 * sheet callback, hears page changes and decides whether a horizontal fling is consumed. While the
 * sheet slides, sheetCallback translates and fades two view groups, and on release it starts their
 * springs. View fields are bound in onViewCreated and nulled in onDestroyView, so several
 * callbacks check for null views; the adapter lives from onCreate to onDestroy.
 */
package app.player;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.collection.ArrayMap;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import app.bottomsheet.BottomSheetStateCallback;
import sheet.SheetCallbackRegistry;
import drawable.ProgressRingDrawable;
import app.episode.PlaybackStates;
import app.media.customactions.UndoSeekCustomAction;
import app.nowplaying.player.BasePlayerSegmentFragment;
import app.nowplaying.player.BaseTransportFragment;
import app.nowplaying.player.BundlePagerAdapter;
import app.nowplaying.player.TransportHost;
import app.util.AppHelpers;
import app.util2.ProgressBarUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.threeten.bp.Duration;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.LongMap;
import com.annimon.stream.operator.ObjMapToLong;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.Stream;

public final class CollapsedPlayerFragment
		extends BaseTransportFragment implements BasePlayerSegmentFragment.PlayerSegmentHost {
	/**
	 * Supplied by the parent fragment or the activity. Besides bottom sheet callback registration,
	 * onPageChanged receives selected pages through PageCallback, and canSwipe decides whether a
	 * horizontal fling on the play/pause button is consumed.
	 */
	public interface SessionListener extends SheetCallbackRegistry<BottomSheetBehavior.BottomSheetCallback> {
		void onPageChanged(CollapsedPlayerFragment host, int page);
		boolean canSwipe(CollapsedPlayerFragment host);
	}
	
	
	public PlayerPagerAdapter adapter;
	public ViewPager2 pager;
	public ImageButton playPauseButton;
	public ProgressBarCompat sessionProgressBar;
	public ProgressBar segmentProgressBar;
	public View emptyView;
	
	/**
	 * Resolved in onAttach and cleared in onDetach, so it is null outside that span or when no
	 * host implements SessionListener; every use checks for null.
	 */
	public SessionListener listener;
	
	// Offsets of the progress views from the right edge of the fragment view
	public final ArrayMap<View,Float> viewWidths = new ArrayMap<>(4);
	/**
	 * Captured once in onCreate; it decides which view group gets positive spring velocity in
	 * onViewCreated and which group moves toward which edge in onSlide.
	 */
	public int layoutDirection = View.LAYOUT_DIRECTION_LTR;
	
	// Spring animations of the views; the flag tells whether the velocity is applied positively.
	public final ArrayList<Pair<DynamicAnimation, Boolean>> animators = new ArrayList<>(5);

	// Records the offsets of the progress views from the right edge of the fragment view.
	public final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
								   int oldLeft, int oldTop, int oldRight, int oldBottom) {
			// Runs only when the bounds change. Example: the fragment view at screen x 0 with
			// width 1080 and the session bar's left at x 900 give an offset of 180, stored alike
			// for all three progress views.
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
				final int[] coords = new int[2];
				getView().getLocationOnScreen(coords);
				
				final Rect position = new Rect(coords[0], coords[1], right - left + coords[0], bottom - top + coords[1]);
				
				final ArrayMap<View, Float> widths = viewWidths;
				widths.clear();
				
				sessionProgressBar.getLocationOnScreen(coords);
				float offset = position.right - coords[0];
				
				widths.put(sessionProgressBar, offset);
				widths.put(playPauseButton, offset);
				widths.put(segmentProgressBar, offset);
			}
		}
	};
	
	@SuppressLint("RtlHardcoded")
	@Override
	public boolean onSegmentSeek(BasePlayerSegmentFragment fragment, MotionEvent e,
						  int gravity, boolean cancel) {
		// With cancel set, only the capability is queried (canRewind or canFastForward); otherwise
		// the seek itself runs. Any gravity other than LEFT or RIGHT throws IllegalStateException.
		switch (gravity) {
			case Gravity.LEFT: return cancel ? canRewind() : rewind();
			case Gravity.RIGHT: return cancel ? canFastForward() : fastForward();
			default: throw new IllegalStateException();
		}
	}
	
	@Override
	public void applyPagerPosition(Duration globalPosition, Duration chapterRemaining,
									  Duration chapterPosition, Duration chapterLength, Duration globalRemaining) {
		super.applyPagerPosition(globalPosition, chapterRemaining, chapterPosition, chapterLength,
				globalRemaining);
		// The base class still receives the position; only the view updates are skipped while the
		// fragment is not user visible.
		if (!getUserVisibleHint()) {
			return;
		}
		
		final ProgressBarCompat progressBar = sessionProgressBar;
		if (progressBar != null) {
			updateProgressBar(progressBar, chapterPosition, chapterLength, globalRemaining, false);
		}
		
		final ViewPager pager = this.pager;
		final PlayerPagerAdapter adapter = this.adapter;
		final ProgressBar segmentProgressBar = this.segmentProgressBar;
		if (pager == null || adapter == null || segmentProgressBar == null) {
			// Views haven't been created yet
		} else {
			boolean visible = false;

			// Calculate visibility for the segment chapter progress bar
			final int index = AppHelpers.findChapterAtPosition(adapter.items, globalPosition,
					pager.getCurrentItem());
			// The segment bar shows only when findChapterAtPosition returns an index other than -1
			// and updateSegmentProgress returns a nonzero duration; INVISIBLE rather than GONE
			// keeps its layout space.
			if (visible = index != -1) {
				Bundle e = adapter.getBundle(index);
				visible = !updateSegmentProgress(segmentProgressBar, globalPosition,
						chapterRemaining, e, false).isZero();
			}

			segmentProgressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}
	
	@Override
	public void updateEnabledState(long typeMask, List<PlaybackStateCompat.CustomAction> customActions) {
		super.updateEnabledState(typeMask, customActions);
		
		// Enabled only when visibleToUser is true and the state offers play or pause; otherwise all three
		// views are disabled together.
		final boolean enabled = visibleToUser && 0 != (typeMask & (PlaybackStateCompat.ACTION_PAUSE
				| PlaybackStateCompat.ACTION_PLAY));

		// withoutNulls skips views that are not created yet or were cleared in onDestroyView.
		final Stream views = Stream.of(new View[] { sessionProgressBar, segmentProgressBar, playPauseButton })
				.withoutNulls();
		while (views.iterator().hasNext()) {
			((View) views.iterator().next()).setEnabled(enabled);
		}
	}
	
	@Override
	public void onPlaybackModeChanged(int playbackState, EnumSet<PlaybackStates.Flag> modes) {
		// lastUpdateTime is read after scheduleProgressUpdate, and a nonzero value is passed to
		// animatePlayPause as the scheduled flag.
		scheduleProgressUpdate();

		final boolean scheduled = 0 != lastUpdateTime;
		final boolean playing = AppHelpers.isPlayingState(playbackState, modes);
		// Stored in savedState, which onSaveInstanceState copies out and onViewCreated reads back
		// to set the button's drawable level.
		savedState.putBoolean("PLAYING", playing);

		// The click listener is rebuilt on every mode change, even while the fragment is not user
		// visible.
		playPauseButton.setOnClickListener(createClickListener(playbackState, modes));

		if (getUserVisibleHint()) {
			Animator pauseAnimator = this.pauseAnimator;
			if (pauseAnimator != null) {
				boolean started = pauseAnimator.isStarted();
				// The pause animator runs only in STATE_PAUSED; any other state ends it if it was
				// started.
				switch (playbackState) {
					case PlaybackStateCompat.STATE_PAUSED:
						if (!started) {
							pauseAnimator.start();
						}
						break;
					default:
						if (started) {
							pauseAnimator.end();
						}
						break;
				}
			}

			animatePlayPause((LevelListDrawable) playPauseButton.getDrawable().mutate(), playing, scheduled);

			final boolean indeterminate = playbackState == PlaybackStateCompat.STATE_BUFFERING;
			sessionProgressBar.setIndeterminate(indeterminate);

			// Hide the ring drawable while the progress is indeterminate.
			final ProgressRingDrawable d = (ProgressRingDrawable) sessionProgressBar.getForegroundCompat();
			if (d != null) {
				d.setAlpha((int) ((indeterminate ? 0f : 1) * 255f));
			}

			// While buffering, the session bar is raised above the segment bar; otherwise the
			// segment bar is raised.
			if (indeterminate) {
				sessionProgressBar.bringToFront();
			} else {
				segmentProgressBar.bringToFront();
			}
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The parent fragment is checked before the activity. select keeps only SessionListener
		// instances, so a null parent is skipped, and the result is null when neither implements
		// the interface.
		listener = (SessionListener) Stream.of(new Object[] { getParentFragment(), getActivity() })
				.select(SessionListener.class)
				.findFirst()
				.orElse(null);
	}
	
	@Override
	public void onSeekRangeChanged(Duration minimum, Duration maximum) {
		final PlaybackStateCompat state = getPlaybackState();
		// Nothing is updated without a playback state.
		if (state == null) {
			return;
		}
		
		final Bundle extras = state.getExtras();
		final Duration chapterLength = maximum;
		
		final long chapterRemainingMs = extras.getLong(PlaybackStates.EXTRA_DURATION);
		final Duration globalLength = Duration.ofMillis(state.getBufferedPosition());
		// An EXTRA_DURATION of -9223372036854775807 makes globalRemaining null, which
		// updateProgressBar treats as zero remaining and as no usable length for the ring.
		final Duration globalRemaining =
				chapterRemainingMs == -9223372036854775807L
						? null : Duration.ofMillis(chapterRemainingMs);

		// The session bar receives maximum as its position and the buffered position as its
		// length.
		updateProgressBar(sessionProgressBar, chapterLength, globalLength, globalRemaining, false);

		boolean hide = true;
		
		// Calculate visibility for the segment chapter progress bar
		final int index = AppHelpers.findChapterAtPosition(adapter.items, minimum,
				pager.getCurrentItem());
		if (index != -1) {
			Bundle e = adapter.getBundle(index);
			hide = updateSegmentProgress(segmentProgressBar, minimum,
					globalLength, e, false).isZero();
		}
		segmentProgressBar.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items are ignored while not user visible. Returning false here, or for an unknown id,
		// lets the selection be handled elsewhere.
		if (!getUserVisibleHint()) {
			return false;
		}
		
		switch (item.getItemId()) {
			case R.id.pause_session: pause(); break;
			case R.id.play_session: play(); break;
			case R.id.pop_seek: performDefaultCustomAction(); break;
			case R.id.restart_playlist_entry: loadMedia(Duration.ZERO); break;
			case R.id.skip_to_next_playlist_entry: skipToNext(); break;
			case R.id.skip_to_previous_playlist_entry: setBooleanOption(false); break;
			case R.id.stop_session: stop(); break;
			default: return false;
		}
		
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter and its observer outlive view recreation; they stay until onDestroy
		// unregisters them.
		super.onCreate(savedInstanceState);
		(adapter =
				new PlayerPagerAdapter(getChildFragmentManager(), null))
				.registerDataSetObserver(dataObserver);
		layoutDirection = getResources().getConfiguration().getLayoutDirection();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_player_collapsed, container, false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistered before nulling so that dataObserver no longer fires; afterwards adapter is
		// null.
		adapter.unregisterDataSetObserver(dataObserver);
		adapter = null;
	}
	
	public void updateProgressBar(ProgressBar bar, Duration currentPosition,
								  Duration duration, Duration remaining, boolean invalidate) {
		// Positions are passed in whole seconds, and a null remaining becomes 0.
		ProgressBarUtils.updateProgress(bar, currentPosition.getSeconds(), duration.getSeconds(),
				remaining == null ? 0 : remaining.getSeconds(), invalidate);
		// The percent is truncated: a fraction of 0.427 gives 42.
		bar.setContentDescription(getString(R.string.description_format_percent_session_complete,
				(int) (ProgressBarUtils.getProgressFraction(bar) * 100f)));
		
		// Without a usable length, the ring scale falls back to at least one hour.
		final ProgressRingDrawable d = (ProgressRingDrawable) sessionProgressBar.getForegroundCompat();
		if (d != null) {
			// Always reads the session bar's ring, whatever bar is passed. Example: remaining null
			// with position 5400 s gives max 5400, position 600 s gives 3600, and remaining 1200 s
			// gives 1200. Only a changed max invalidates the drawable.
			final long max = Math.max(0, remaining == null || remaining.isNegative() || remaining.isZero()
					? Math.max(TimeUnit.HOURS.toSeconds(1), currentPosition.getSeconds())
					: remaining.getSeconds());

			if (max != d.max) {
				d.max = max;
				d.invalidateSelf();
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		// The finally block makes super.onDestroyView run even if a cleanup step throws.
		try {
			getView().removeOnLayoutChangeListener(layoutListener);
			final SessionListener l = listener;
			if (l != null) {
				l.removeSheetCallback(sheetCallback);
			}
			
			if (pauseAnimator != null) {
				pauseAnimator.setTarget(null);
			}
			viewWidths.clear();
			pager.setOnCreateContextMenuListener(null);
			
			// Mirrors the API 29 check used when registering in onViewCreated.
			if (Build.VERSION.SDK_INT >= 29) {
				pager.removeOnLayoutChangeListener(pagerLayoutListener);
			}
			
			playPauseButton.setOnTouchListener(null);
			// Nulling the view fields lets the null checks in applyPagerPosition,
			// updateEnabledState and dataObserver skip work once the view is gone.
			playPauseButton = null;
			pager = null;
			sessionProgressBar = null;
			segmentProgressBar = null;
			emptyView = null;
		} finally {
			super.onDestroyView();
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	/**
	 * Holds the PLAYING flag written by onPlaybackModeChanged; onSaveInstanceState copies all of
	 * it into the outgoing bundle.
	 */
	public final Bundle savedState = new Bundle();
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putAll(savedState);
	}
	
	@Override
	public void onTransportChanged(TransportHost transportOrNull) {
		super.onTransportChanged(transportOrNull);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// requireViewById throws if the layout lacks any of these ids.
		pager = (ViewPager2) ViewCompat.requireViewById(view, R.id.pager);
		playPauseButton = (ImageButton) ViewCompat.requireViewById(view, R.id.play_pause);
		sessionProgressBar = (ProgressBarCompat) ViewCompat.requireViewById(view, R.id.progress_bar_session);
		segmentProgressBar = (ProgressBar) ViewCompat.requireViewById(view, R.id.progress_bar_segment);
		emptyView = ViewCompat.requireViewById(view, R.id.empty_data);
		
		final Context context = requireContext();
		final ProgressRingDrawable d = new ProgressRingDrawable();
		final Resources res = getResources();
		
		// One hour in seconds, 3600; as with the settings below, the drawable is updated only when
		// the value differs.
		final long interval = Math.max(0, TimeUnit.HOURS.toSeconds(1));
		if (interval != d.interval) {
			d.interval = interval;
			d.invalidateSelf();
		}
		
		d.setArcStrokeWidth(res.getDimension(R.dimen.collapsed_progress_unit_stroke_width));
		// Float resources are scaled to 0–255 and truncated, so 0.5 gives 127.
		final int arcAlpha = (int) (ResourcesCompat.getFloat(res, R.dimen.collapsed_progress_unit_alpha) * 255f);
		if (arcAlpha != d.arcAlpha) {
			d.arcAlpha = arcAlpha;
			d.applyAlpha();
		}
		final float arcSweep = ResourcesCompat.getFloat(res, R.dimen.collapsed_progress_unit_arc_sweep_angle);
		if (d.arcSweep != arcSweep) {
			d.arcSweep = arcSweep;
			d.invalidateSelf();
		}
		
		d.setMarkerStrokeWidth(res.getDimension(R.dimen.collapsed_progress_landmark_stroke_width));
		final int markerAlpha = (int) (ResourcesCompat.getFloat(res, R.dimen.collapsed_progress_landmark_alpha) * 255f);
		if (markerAlpha != d.markerAlpha) {
			d.markerAlpha = markerAlpha;
			d.applyAlpha();
		}
		final float markerSweep = ResourcesCompat.getFloat(res, R.dimen.collapsed_progress_landmark_arc_sweep_angle);
		if (d.markerSweep != markerSweep) {
			d.markerSweep = markerSweep;
			d.invalidateSelf();
		}
		
		// colorForeground is resolved from the progress bar's own context and tinted onto both
		// paints with SRC_IN; without a color, both filters are cleared.
		final TypedArray a = sessionProgressBar.getContext().obtainStyledAttributes(
				new int[] { android.R.attr.colorForeground });
		
		try {
			final ColorStateList c = a.getColorStateList(0);
			final PorterDuffColorFilter arcFilter = c == null
					? null
					: new PorterDuffColorFilter(c.getDefaultColor(), PorterDuff.Mode.SRC_IN);
			if (d.arcPaint.getColorFilter() != arcFilter) {
				d.arcPaint.setColorFilter(arcFilter);
				d.invalidateSelf();
			}
			final PorterDuffColorFilter markerFilter = c == null
					? null
					: new PorterDuffColorFilter(c.getDefaultColor(), PorterDuff.Mode.SRC_IN);
			if (d.markerPaint.getColorFilter() != markerFilter) {
				d.markerPaint.setColorFilter(markerFilter);
				d.invalidateSelf();
			}
		} finally {
			// The TypedArray is recycled even if reading the color fails.
			a.recycle();
		}
		
		sessionProgressBar.setForegroundCompat(d);
		sessionProgressBar.setForegroundGravityCompat(Gravity.FILL);
		setHasOptionsMenu(false);
		
		// Each registration from here on is matched by a removal in onDestroyView.
		view.addOnLayoutChangeListener(layoutListener);
		final SessionListener l = listener;
		if (l != null) {
			l.addSheetCallback(sheetCallback);
		}
		
		pager.addOnPageChangeListener(pageCallback);
		
		if (Build.VERSION.SDK_INT >= 29) {
			pager.addOnLayoutChangeListener(pagerLayoutListener);
		}
		
		playPauseButton.setOnCreateContextMenuListener(this);
		
		// pauseAnimator is pointed at the new button and detached again in onDestroyView.
		if (pauseAnimator != null) {
			pauseAnimator.setTarget(playPauseButton);
		}
		
		playPauseButton.setImageDrawable(AppHelpers.getDialDrawable(context,
				R.drawable.ll_shadowed__play_pause_black_24dp));
		
		playPauseButton.setOnTouchListener(new SwipeListener());
		
		final ArrayList<Pair<DynamicAnimation, Boolean>> animators = this.animators;
		animators.clear();
		
		final View[] group1;
		final View[] group2;
		group1 = new View[] { pager, emptyView };
		group2 = new View[] { sessionProgressBar, segmentProgressBar, playPauseButton };
		
		final View[] viewsStart, viewsEnd;
		// In RTL the groups swap, so the progress group receives the positive spring velocity.
		if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
			viewsStart = group2;
			viewsEnd = group1;
		} else {
			viewsStart = group1;
			viewsEnd = group2;
		}
		
		// Start-group springs are softer than end-group springs (stiffness 500 against 800). Both
		// use damping 0.2 and rest at translation 0, and the flag true gives the start group
		// positive velocity in onReleaseVelocity.
		for (View v : viewsStart) {
			final SpringAnimation item = new SpringAnimation(v, DynamicAnimation.TRANSLATION_X, 0);
			final SpringForce s = item.getSpring();

			s.setStiffness(500);
			s.setDampingRatio(0.2f);
			
			animators.add(Pair.create(item, true));
		}
		
		for (View v : viewsEnd) {
			final SpringAnimation item = new SpringAnimation(v, DynamicAnimation.TRANSLATION_X, 0);
			final SpringForce s = item.getSpring();

			s.setStiffness(800);
			s.setDampingRatio(0.2f);
			
			animators.add(Pair.create(item, false));
		}
		
		if (savedInstanceState != null) {
			final boolean playing = savedInstanceState.getBoolean("PLAYING");
			playPauseButton.getDrawable().mutate().setLevel(getLevelForState(playing, false));
		}
		
		// Passes the current visibility hint to onUserVisibleHintChanged now that the views exist.
		onUserVisibleHintChanged(getUserVisibleHint());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The activity adds its own items first. Only the play/pause button registers this
		// fragment as its context menu listener, so any other view throws.
		requireActivity().onCreateContextMenu(menu, v, menuInfo);
		MenuCompat.setGroupDividerEnabled(menu, true);
		final MenuInflater inflater = requireActivity().getMenuInflater();
		
		if (v != playPauseButton) {
			throw new IllegalArgumentException();
		}
		inflater.inflate(R.menu.context_play_pause, menu);
		
		final PlaybackStateCompat state = getPlaybackState();
		// Without a playback state, there are no custom actions, the state is STATE_NONE with no
		// flags and the action mask is 0, so the skip and restart items stay hidden.
		final List<PlaybackStateCompat.CustomAction> customActions = state == null
				? Collections.emptyList()
				: state.getCustomActions();
		
		// Undo seek is offered only when the state carries that custom action.
		menu.findItem(R.id.pop_seek).setVisible(AppHelpers.findCustomAction(customActions,
				UndoSeekCustomAction.ACTION_UNDO_SEEK) != null);
		
		final int playbackState = state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
		final Bundle extras = state == null ? null : state.getExtras();
		final boolean playing = AppHelpers.isPlayingState(playbackState, extras == null ? EnumSet.noneOf(PlaybackStates.Flag.class) :
				(EnumSet<PlaybackStates.Flag>) extras.getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS));
		menu.findItem(R.id.play_session).setVisible(!playing);
		menu.findItem(R.id.pause_session).setVisible(playing);
		menu.findItem(R.id.stop_session).setVisible(!PlaybackStates.isStopped(playbackState));
		
		final long mask = state == null ? 0 : state.getActions();
		menu.findItem(R.id.skip_to_next_playlist_entry).setVisible(0 != (PlaybackStateCompat.ACTION_SKIP_TO_NEXT & mask));
		menu.findItem(R.id.skip_to_previous_playlist_entry).setVisible(0 != (PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS & mask));
		// Restart is shown when the mask has ACTION_SEEK_TO; selecting it loads the media at
		// Duration.ZERO.
		menu.findItem(R.id.restart_playlist_entry).setVisible(0 != (PlaybackStateCompat.ACTION_SEEK_TO & mask));
	}
	
	@Override
	public BundlePagerAdapter getPagerAdapter() {
		return adapter;
	}
	
	@Override
	public ViewPager2 getPager() {
		return pager;
	}
	
	@Override
	public void onSegmentChanged(BasePlayerSegmentFragment fragment) {
	}
	
	/* Animates the views while the bottom sheet slides and tracks its state. */
	public final BottomSheetStateCallback sheetCallback = new BottomSheetStateCallback(null) {
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			// The previous state is kept so that onStateTransition gets both the old and the new
			// state.
			final int oldState = state;
			state = newState;
			onStateTransition(bottomSheet, newState, oldState);
			
			// While dragging or settling, clipToPadding is turned on and all five views get
			// hardware layers; other states turn both off.
			final boolean lock = newState == BottomSheetBehavior.STATE_DRAGGING
					|| newState == BottomSheetBehavior.STATE_SETTLING;
			final ViewPager2 pager = CollapsedPlayerFragment.this.pager;
			pager.setClipToPadding(lock);

			final View[] animateViews =  { pager, emptyView, sessionProgressBar,
					segmentProgressBar, playPauseButton };
			
			// Use hardware layers while the sheet is dragging or settling.
			final int layerType = lock
					? View.LAYER_TYPE_HARDWARE
					: View.LAYER_TYPE_NONE;
			for (View v : animateViews) {
				if (v != null) {
					v.setLayerType(layerType, null);
				}
			}
		}
		
		// Starts the springs with the given velocity; non-positive values are ignored.
		@Override
		public void onReleaseVelocity(float velocity) {
			if (velocity <= 0) {
				return;
			}
			
			// Start-group springs get the velocity as is and end-group springs get its negation,
			// so the groups spring in opposite directions.
			for (Pair<DynamicAnimation, Boolean> p : animators) {
				final DynamicAnimation a = p.first;
				a.setStartVelocity(p.second ? velocity : -velocity);
				a.start();
			}
		}
		
		@Override
		public void onSlide(View bottomSheet, float position, float velocity) {
			// Negative slide offsets are treated as collapsed.
			if (position < 0) {
				position = 0;
			}
			if (velocity == 0f && position != 0f) {
				// The sheet stopped away from the collapsed position: finish or cancel the springs.
				for (Pair<DynamicAnimation, Boolean> spring : animators) {
					final DynamicAnimation animation = spring.first;
					// Springs that cannot skip to their end are cancelled instead.
					if (!(animation instanceof SpringAnimation)
							|| !((SpringAnimation) animation).canSkipToEnd()) {
						animation.cancel();
					} else {
						((SpringAnimation) animation).skipToEnd();
					}
				}
			}
			
			// Group the pager and empty view together.
			final View[] group1;
			final View[] group2;
			group1 = new View[] { pager, emptyView };
			group2 = new View[] { segmentProgressBar, sessionProgressBar, playPauseButton };
			
			final View[] viewsStart, viewsEnd;
			// The groups here are the reverse of those in onViewCreated: in LTR the progress views
			// form the start group.
			if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
				viewsStart = group1;
				viewsEnd = group2;
			} else {
				viewsStart = group2;
				viewsEnd = group1;
			}
			
			final int containerRight = bottomSheet.getRight();
			// This finds the leftmost left edge among the visible start views; with none visible
			// it stays at containerRight and the translation is 0.
			int left = containerRight;
			for (View v : viewsStart) {
				if (v.getVisibility() == View.VISIBLE) {
					left = Math.min(left, v.getLeft());
				}
			}
			
			// Full motion is reached at 60% of the slide: position 0.3 maps to 0.5, and 0.6 or
			// more maps to 1.
			position = Math.max(0, Math.min(1, position / 0.6f));
			
			// Move the first group towards the right edge.
			final float translationStart = position * (containerRight - left);
			// Example: containerRight 1080, the leftmost visible view at 900 and a mapped position
			// of 0.5 give a translation of 90 px and an alpha of 0.5.
			final float alpha = 1 - position;
			
			for (View v : viewsStart) {
				v.setTranslationX(translationStart);
			}
			
			// This finds the rightmost right edge among the visible end views, or 0 if none is
			// visible.
			left = 0;
			for (View v : viewsEnd) {
				if (v.getVisibility() == View.VISIBLE) {
					left = Math.max(left, v.getRight());
				}
			}
			
			// The value is negative, so the end group moves left by up to its full right edge: a
			// right edge of 600 at position 0.5 gives -300.
			final float translationEnd = -position * left;
			
			// Move the second group past the left edge while fading it out.
			for (View v : viewsEnd) {
				v.setTranslationX(translationEnd);
				v.setAlpha(alpha);
			}
		}
	};
	
	public final PagerChangeListener pageCallback = new PageCallback(this);
	
	/* Updates the empty view and the session markers when the pages change. */
	public final DataSetObserver dataObserver = new DataSetObserver() {
		static final int ZERO = 0;
		
		@Override
		public void onChanged() {
			// Runs on each adapter data change; the empty view shows only when there are zero
			// pages.
			final int pageCount = adapter.getCount();
			final View empty = emptyView;
			if (empty != null) {
				empty.setVisibility(pageCount == ZERO ? View.VISIBLE : View.GONE);
			}
			
			// The bar and its ring may be absent between onDestroyView and the next onViewCreated.
			final ProgressBarCompat bar = sessionProgressBar;
			if (bar != null) {
				final ProgressRingDrawable d = (ProgressRingDrawable) bar.getForegroundCompat();
				if (d != null) {
					final TransportHost transportNullable = carousel;
					// Without a transport, the range is 0.
					long maxLength = transportNullable == null
							? 0
							: transportNullable.getCurrentRange().getSeconds();
					final PlayerPagerAdapter adapter = CollapsedPlayerFragment.this.adapter;
					// Each page index is mapped to its bundle through BundleSource, then to a long
					// by BundleIdFunction, then through MarkerPositionFunction with maxLength; the
					// results become the ring's markers.
					final IntStream range = IntStream.range(ZERO, pageCount);
					final IntMapToObj items = new IntMapToObj<>(range.iterator(), new BundleSource(adapter));
					final ObjMapToLong ids = new ObjMapToLong<>(items, BundleIdFunction.INSTANCE);

					// Build the sequence of markers.
					final long[] markers =
							Operators.toLongArray(new LongMap(ids, new MarkerPositionFunction(maxLength)));

					// Only a changed marker array is assigned and redraws the ring.
					if (!Arrays.equals(markers, d.markers)) {
						d.markers = markers;
						d.invalidateSelf();
					}
				}
			}
		}
	};
	
	/* Layout listener of the pager, registered on API 29 and later. */
	public final View.OnLayoutChangeListener pagerLayoutListener = new TouchTargetLayoutListener(this);
	
	public final class SwipeListener
			extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
		public final GestureDetectorCompat gestureDetector;
		
		public SwipeListener() {
			gestureDetector = new GestureDetectorCompat(requireContext(), this);
			// Long press detection is turned off for this detector.
			gestureDetector.setIsLongpressEnabled(false);
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returning the detector's result means the button handles the event itself whenever
			// the detector does not consume it.
			return gestureDetector.onTouchEvent(event);
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				float dx, dy, dxAbs, dyAbs;
				// The direction is decided by the larger of the absolute dx and dy; a fling counts
				// only beyond 96 px of travel and 192 px/s.
				if ((dxAbs = Math.abs((dx = e2.getX() - e1.getX()))) >
						(dyAbs = Math.abs((dy = e2.getY() - e1.getY())))) {
					// Horizontal swipes are handed to the listener.
					if (dxAbs > 96f && Math.abs(velocityX) > 192f) {
						// Only flings toward the start edge are consumed (right in RTL, left in
						// LTR), and then only if a listener exists and canSwipe returns true.
						// Example in LTR: dx -150, dy 20 and velocityX -400 return canSwipe's
						// answer.
						if (dx > 0) {
							final SessionListener l = CollapsedPlayerFragment.this.listener;
							return l != null && layoutDirection == View.LAYOUT_DIRECTION_RTL && l.canSwipe(CollapsedPlayerFragment.this);
						} else {
							final SessionListener l = CollapsedPlayerFragment.this.listener;
							return l != null && layoutDirection != View.LAYOUT_DIRECTION_RTL && l.canSwipe(CollapsedPlayerFragment.this);
						}
					}
				} else {
					// Strong vertical flings are explicitly not consumed.
					if (dyAbs > 96f && Math.abs(velocityY) > 192f) {
						return false;
					}
				}
			}
			
			// Weaker flings fall through to the default handler.
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
}
