/*
 * Hosts the playing media's player in a bottom sheet and keeps it in step with the media session
 * and the channel schedule. Sheet state changes arrive through sheetCallback, which adds, shows or
 * hides the collapsed and expanded child fragments in the cradle and then relays the state to
 * callbacks registered on this fragment. Queue item changes load artwork into the cradle
 * background through Glide and start a schedule loader for the channel. The loaded slots are
 * matched against the playback position to find the slot on air, and TransportHost listeners hear
 * about it. A Handler with three message codes carries the delayed progress, interactive-state and
 * playlist-art work to PlayerMessageHandler.
 */
package com.dalrato.wfmu.fragment.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.assist.AssistContent;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.dalrato.wfmu.widget.CradleFrameLayout;
import com.einzelcode.woofmoo.R;
import com.google.android.material.animation.ArgbEvaluatorCompat;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.UpdatableBottomSheetBehavior;

import app.dialog2.PlaybackController;

import app.nowplaying.player.AssistContentSetter;
import app.nowplaying.player.DelayCalculator;
import nowplaying.FragmentIdentity;
import nowplaying.FragmentMatcher;
import app.nowplaying.player.PlayerColorAnimatorListener;
import app.nowplaying.player.PlayerInsetsListener;
import app.nowplaying.player.PlayerMessageHandler;
import app.nowplaying.player.PlayerStateRunnable;
import app.nowplaying.player.PlayerUpdateRunnable;
import app.nowplaying.player.TransportHost;

import app.player.CollapsedPlayerFragment;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;

import app.player.expanded.PlayerPagerAdapter;

import app.archive.segments.ProviderBatchOps;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ChannelListParser;
import app.feed2.ScheduleLoader;

import app.util.AppHelpers;

import app.util2.Interpolators;
import app.util2.ThreeTenParcelables;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;

import app.image2.ImageRequestBuilder;
import app.image2.ImageRequestManager;

import app.image.target.DrawableTarget;

import transform.ColorOverlayTransformation;

import drawable.ScaleRotateDrawable;

import sheet.SheetCallbackRegistry;

import com.bumptech.glide.load.MultiTransformation;

import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import androidx.core.view.ViewCompat;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

import com.annimon.stream.function.Predicate;

import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.request.RequestOptions;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import okhttp3.CacheControl;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Params;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import signature.ObjectKey;

/**
 * Hosts the collapsed and expanded player fragments inside the bottom sheet's cradle and tracks
 * which schedule slot of the playing channel is on air. host may be null before attach and after
 * onDetach, so every use of it is null-checked.
 */
public final class PlayerFragment
		extends PlaybackController
		implements
			LoaderManager.LoaderCallbacks,
			TransportHost,
			ExpandedPlayerFragment.ExpandedPlayerHost,
			CollapsedPlayerFragment.SessionListener,
			SheetCallbackRegistry<BottomSheetBehavior.BottomSheetCallback>,
			FragmentCallbacks {

	/**
	 * Kinds of delayed update; the ordinals 0, 1 and 2 line up with the handler message codes
	 * declared further down.
	 */
	public enum PlayerUpdateType {
		UPDATE_PLAYBACK_POSITION,
		PLAYER_INTERACTIVE_CLEARED,
		UPDATE_PLAYLIST_ENTRY_ART,
	}

	/**
	 * Implemented by the parent fragment or the activity; onAttach takes the first of the two that
	 * implements it, parent first.
	 */
	public interface PlayerHost extends SheetCallbackRegistry<BottomSheetBehavior.BottomSheetCallback> {

		int getSheetState(@NonNull PlayerFragment fragment);

		View getSheetView(@NonNull PlayerFragment fragment);

		View getCradleView(@NonNull PlayerFragment fragment);

		/**
		 * canSwipe always passes true here.
		 */
		boolean allowsSwipe(boolean hasPlayer);

		void onInteractiveChanged(@NonNull PlayerFragment fragment);

		/**
		 * Called from onPlayerPrepared; the returned flag is not used by this class.
		 */
		boolean consumePrepared(@NonNull PlayerFragment fragment);

	}

	/**
	 * Cancelled in onDestroyView and never replaced, so it stays cancelled for the rest of this
	 * instance.
	 */
	public final CancellationSignal cancellationSignal = new CancellationSignal();

	/**
	 * Runs on the looper of the thread that constructs the fragment; every message it handles is
	 * passed to PlayerMessageHandler, which receives this fragment.
	 */
	public final Handler handler = new Handler(new PlayerMessageHandler(this));

	/**
	 * Schedule slots from loader 0, or null when the item has no channel; currentIndex is -1 when
	 * no slot contains the current position.
	 */
	public List<ScheduleLoader.Slot> entries;
	public int currentIndex = -1;

	/**
	 * Offset of the show start from the start of {@link #currentEntry()}.
	 */
	public Duration currentRange = Duration.ZERO;

	/**
	 * Set in onAttach and cleared in onDetach; null also when neither parent nor activity
	 * implements PlayerHost.
	 */
	public PlayerHost host;

	/**
	 * Valid only between onViewCreated and onDestroyView; the art target and setContentVisible
	 * depend on it.
	 */
	public CradleFrameLayout cradle;

	/**
	 * Either found by tag in onCreate after recreation or created lazily by applySheetState; both
	 * are nulled in onDestroy.
	 */
	public CollapsedPlayerFragment collapsedPlayer;
	public ExpandedPlayerFragment expandedPlayer;

	/**
	 * Consumed the next time applySheetState creates the expanded fragment, as its
	 * INITIAL_CONTENT_PAGE argument, and cleared right after.
	 */
	public PlayerPagerAdapter.PageType pendingContentPage;

	/**
	 * Captured from the root view in onViewCreated. It is the tint animated to when content shows,
	 * and the overlay colour for artwork (dark gray when absent).
	 */
	public ColorStateList backgroundTint;

	/**
	 * Guards setContentVisible, which does nothing when asked for the value already held.
	 */
	public boolean contentVisible = true;

	/**
	 * Tiled placeholder drawable for the cradle background.
	 */
	public Drawable backgroundDrawable;

	/**
	 * Target that shows the artwork as the cradle background.
	 */
	public DrawableTarget<CradleFrameLayout> artTarget;

	/**
	 * Copy-on-write, so a listener may add or remove listeners from inside onTransportChanged
	 * without disturbing the loop in updateCurrentEntry.
	 */
	public final CopyOnWriteArrayList<TransportHost.Listener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Holds BACKGROUND_LEVEL and is copied into the outState in onSaveInstanceState, so it outlives view
	 * recreation.
	 */
	public final Bundle savedState = new Bundle();

	/**
	 * Holds the last position update time seen by updatePosition, not a position. It deduplicates
	 * repeated reports of the same state.
	 */
	public long lastPosition;

	/**
	 * Last reported interactive state.  Changes to non-interactive are debounced.
	 */
	public boolean interactive;

	/**
	 * Registered with the host in onViewCreated and removed in onDestroyView, so sheet events only
	 * reach this fragment while its view exists.
	 */
	public final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

		@Override
		public void onSlide(@NonNull View bottomSheet, float slide) {
			// Slide offsets are passed through untouched; this fragment does no work of its own on
			// slide.
			for (BottomSheetBehavior.BottomSheetCallback callback : sheetCallbacks) {
				callback.onSlide(bottomSheet, slide);
			}
		}

		@Override
		public void onStateChanged(@NonNull View bottomSheet, int state) {
			// The child transaction is queued before the callbacks run, so they see the state
			// after this fragment has reacted to it.
			applySheetState(bottomSheet, state);
			dispatchSheetState(bottomSheet, state);
		}

	};

	/**
	 * Callbacks added through addSheetCallback; addIfAbsent keeps each one in the list at most
	 * once.
	 */
	public final CopyOnWriteArrayList<BottomSheetBehavior.BottomSheetCallback> sheetCallbacks = new CopyOnWriteArrayList<>();

	/**
	 * Registered non-recursively in onCreate, so only direct children of this fragment are
	 * reported.
	 */
	public final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {

		@Override
		public void onFragmentViewCreated(
				@NonNull FragmentManager fm,
				@NonNull Fragment f,
				@NonNull View v,
				@Nullable Bundle savedInstanceState) {
			// A freshly created player view asks for insets so PlayerInsetsListener and the child
			// can lay out against the window insets.
			if (isPlayerFragment(f)) {
				v.getParent();
				View root = PlayerFragment.this.getView();
				v.requestApplyInsets();
			}
		}

		@Override
		public void onFragmentViewDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
			// When a player view goes away, the root asks for insets again so the remaining layout
			// is measured afresh; the null check covers teardown after this fragment's own view is
			// gone.
			if (isPlayerFragment(f)) {
				View view = PlayerFragment.this.getView();
				if (view != null) {
					view.requestApplyInsets();
				}
			}
		}

		// Matches the fragment against the collapsed and expanded player classes through
		// FragmentMatcher.
		public final boolean isPlayerFragment(@Nullable Fragment fragment) {
			return Stream.of(new Class[]{ CollapsedPlayerFragment.class, ExpandedPlayerFragment.class })
					.anyMatch(new FragmentMatcher(fragment));
		}

	};

	/**
	 * Stops progress ticks while the fragment is not started; pending artwork and interactive
	 * messages are left in place.
	 */
	@Override
	public void onStop() {
		super.onStop();
		handler.removeMessages(MESSAGE_PROGRESS_UPDATE);
	}

	/**
	 * Drops every reference tied to the view so no callback can reach a dead cradle. The sheet
	 * callback is removed so the host stops driving applySheetState, which reads the cradle id.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		cancellationSignal.cancel();
		backgroundDrawable = null;
		cradle.setOnApplyWindowInsetsListener(null);
		cradle = null;
		artTarget = null;
		backgroundTint = null;
		if (host != null) host.removeSheetCallback(sheetCallback);
		getView().setBackground(null);
	}

	/**
	 * Artwork messages are cleared here rather than in onStop, so a scheduled playlist-art request
	 * survives a stop and start.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeMessages(MESSAGE_ARTWORK_UPDATE);
		// Unregisters the callbacks registered in onCreate, so both calls must stay paired.
		getChildFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
		collapsedPlayer = null;
		expandedPlayer = null;
	}

	@Override
	public void onSaveState(Bundle data) {
		FragmentCallbacksKt.dispatchCreate(this, data);
	}

	/**
	 * The child manager restores the player fragments after recreation; finding them by tag lets
	 * applySheetState show them again instead of adding duplicates.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager manager = getChildFragmentManager();
		collapsedPlayer = (CollapsedPlayerFragment) manager.findFragmentByTag("COLLAPSED_PLAYER");
		expandedPlayer = (ExpandedPlayerFragment) manager.findFragmentByTag("EXPANDED_PLAYER");
		manager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
	}

	/**
	 * On restore the cradle's frame and cradle interpolation are both forced to 1. The null check
	 * matters only if no view was created.
	 */
	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (savedInstanceState != null && cradle != null) {
			cradle.setFrameInterpolation(1f);
			cradle.setCradleInterpolation(1f);
		}
	}

	/**
	 * Links the expanded player's slide to the cradle background's drawable level.
	 */
	@Override
	public void onSlideProgress(
			@NonNull ExpandedPlayerFragment fragment,
			@FloatRange(from = 0.0, to = 1.0) float progress) {
		if (cradle != null) {
			final Drawable frame = cradle.getBackground();
			if (frame != null) {
				// Map the slide progress to a drawable level.
				int value = (int) (progress * 10_000);
				// Drawable levels span 0 to 10000, so progress 0.25 becomes level 2500.
				frame.setLevel(value);

				// Kept for the saved instance state.
				savedState.putInt("BACKGROUND_LEVEL", value);
			}
		}
	}

	@Override
	public boolean canSwipe(@NonNull CollapsedPlayerFragment fragment) {
		// Without a host, swiping is refused.
		return host != null && host.allowsSwipe(true);
	}

	/**
	 * Collects the expanded and collapsed players in that order, drops nulls, keeps visible ones
	 * that implement FragmentCallbacks, and lets the first fill the assist content. The expanded
	 * player wins when both are visible. When none qualifies, outContent is left as it came.
	 */
	@Override
	public void onProvideAssistContent(AssistContent outContent) {
		Stream stream = Stream.of(new Fragment[]{ expandedPlayer, collapsedPlayer }).withoutNulls();
		FragmentIdentity identity = FragmentIdentity.INSTANCE;
		ObjFilter nonNull = new ObjFilter<>(stream.iterator(), identity);
		Predicate<Fragment> predicate = Fragment::isVisible;
		Optional first = Stream.of(new ObjFilter<>(nonNull, predicate)).select(FragmentCallbacks.class).findFirst();
		AssistContentSetter setter = new AssistContentSetter(outContent);
		Object value = first.orElse(null);
		if (value != null) {
			setter.accept(value);
		}
	}

	/**
	 * The host is looked up in the parent fragment first, then the activity; if neither implements
	 * PlayerHost, every host-dependent call below becomes a no-op.
	 */
	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		host = (PlayerHost) Stream.of(new Object[]{ getParentFragment(), getActivity() })
				.select(PlayerHost.class)
				.findFirst()
				.orElse(null);
	}

	/**
	 * Deactivation only stops progress ticks. Activation with a session controller resyncs the
	 * queue id and replays the current playback state, the same steps updatePlayerType takes.
	 */
	@Override
	public void setControllerActive(boolean active) {
		if (!active) {
			handler.removeMessages(MESSAGE_PROGRESS_UPDATE);
		} else if (getSessionController() != null) {
			/*
			 * Sync the player up.
			 */
			getQueue();
			updateCurrentQueueId();

			PlaybackStateCompat playback = getPlaybackState();
			if (playback != null) {
				onPlaybackStateUpdated(playback);
			}
		}
	}

	@Override
	public void updatePlayerType(PlaybackController.ConnectionState session) {
		// After the base class switches session, the queue item and playback state are re-read so
		// art, schedule and interactive state follow the new session.
		super.updatePlayerType(session);
		getQueue();
		updateCurrentQueueId();

		PlaybackStateCompat playback = getPlaybackState();
		if (playback != null) {
			onPlaybackStateUpdated(playback);
		}
	}

	@Override
	public void onPlaybackStateUpdated(@NonNull PlaybackStateCompat state) {
		super.onPlaybackStateUpdated(state);

		// Order matters: ticks are rescheduled first, then the slot is recomputed from the new
		// position, then the interactive flag is refreshed.
		scheduleProgressUpdates(state.getState(),
				(EnumSet<PlaybackStates.Flag>) state.getExtras().getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS));
		updatePosition(state);
		updateInteractiveState();
	}

	@NonNull
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_player, parent, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// requireViewById throws if the layout lacks the cradle, so the cradle field is never null
		// after this line.
		cradle = (CradleFrameLayout) ViewCompat.requireViewById(view, R.id.cradle);
		Context context = requireContext();

		// Tiled logo used as the placeholder background.
		Drawable tile = AppCompatResources.getDrawable(context, R.drawable.ic_wfmu_tile_dog_cow_woof_moo_200dp);
		// SRC_IN tinting turns the logo into a flat light-gray shape before it is rasterised at
		// its intrinsic size.
		tile.setTint(Color.LTGRAY);
		tile.setTintMode(PorterDuff.Mode.SRC_IN);
		Bitmap bitmap = AppHelpers.drawableToBitmapWithOptions(tile, tile.getIntrinsicWidth(), tile.getIntrinsicHeight(),
				DecodeFormat.PREFER_ARGB_8888, Color.GRAY, null);
		BitmapDrawable tiled = new BitmapDrawable(getResources(), bitmap);
		Shader.TileMode mode = Shader.TileMode.REPEAT;
		// Repeating in both directions makes the single tile fill the cradle however large it is.
		tiled.setTileModeXY(mode, mode);
		// Level 5000 is the midpoint of the 0 to 10000 range; it becomes the default level for the
		// root background and for art when no other level is known.
		tiled.setLevel(5000);
		backgroundDrawable = tiled;

		backgroundTint = view.getBackgroundTintList();
		Drawable background = view.getBackground();
		if (background != null) {
			// A level saved by onSlideProgress wins; otherwise the placeholder's 5000 is used.
			background.setLevel(savedInstanceState != null && savedInstanceState.containsKey("BACKGROUND_LEVEL")
					? savedInstanceState.getInt("BACKGROUND_LEVEL") : backgroundDrawable.getLevel());
		}
		// onAttach runs before this, so the host is known here if one exists.
		if (host != null) {
			host.addSheetCallback(sheetCallback);
		}

		// Glide delivers artwork here. Real art is wrapped so it rotates and scales with the
		// drawable level; null or the placeholder falls back to the tiled placeholder unwrapped.
		artTarget = new DrawableTarget<CradleFrameLayout>(cradle) {

			@Override
			public void setDrawable(Drawable drawable, DrawableTarget.DrawableState transition) {
				FrameLayout layout = (CradleFrameLayout) this.view;
				if (drawable != null && drawable != PlayerFragment.this.backgroundDrawable) {
					// Rotate and scale the artwork with the drawable level.
					float abs = Math.abs(ResourcesCompat.getFloat(PlayerFragment.this.getResources(),
							R.dimen.player_rotation_absolute_slide_background));
					ScaleRotateDrawable rotating = new ScaleRotateDrawable(drawable);
					float fromDegrees = -abs;
					if (rotating.rotateFrom != fromDegrees
							|| 0.5F != rotating.pivotXFrom
							|| 0.5F != rotating.pivotYFrom) {
						rotating.rotateFrom = fromDegrees;
						rotating.pivotXFrom = 0.5F;
						rotating.pivotYFrom = 0.5F;
						rotating.invalidateSelf();
					}
					if (rotating.rotateTo != abs
							|| 0.5F != rotating.pivotXTo
							|| 0.5F != rotating.pivotYTo) {
						rotating.rotateTo = abs;
						rotating.pivotXTo = 0.5F;
						rotating.pivotYTo = 0.5F;
						rotating.invalidateSelf();
					}
					// DelayCalculator becomes the curve that maps the drawable level onto the
					// rotate and scale range.
					DelayCalculator calculator = DelayCalculator.INSTANCE;
					if (rotating.levelCurve != calculator) {
						rotating.levelCurve = calculator;
						rotating.invalidateSelf();
					}
					if (1.0F != rotating.minScaleX
							|| 1.0F != rotating.minScaleY
							|| 0.5F != rotating.translateXFrom
							|| 0.5F != rotating.translateYTo) {
						rotating.minScaleX = 1.0F;
						rotating.minScaleY = 1.0F;
						rotating.translateXFrom = 0.5F;
						rotating.translateYFrom = 0.5F;
						rotating.invalidateSelf();
					}
					// Scale runs from 1 to 1.5, so the art overfills the cradle at the far end of
					// the range and its rotated corners are not exposed.
					if (1.5F != rotating.maxScaleX || 1.5F != rotating.maxScaleY) {
						rotating.maxScaleX = 1.5F;
						rotating.maxScaleY = 1.5F;
						rotating.translateXTo = 0.5F;
						rotating.translateYTo = 0.5F;
						rotating.invalidateSelf();
					}
					drawable = rotating;
				}
				if (drawable == null || drawable == PlayerFragment.this.backgroundDrawable) {
					drawable = PlayerFragment.this.backgroundDrawable;
				}
				// The new drawable takes the level of whatever is showing, so swapping art
				// mid-slide keeps the same rotation and scale instead of jumping.
				Drawable current = layout.getBackground();
				if (current == null) {
					current = PlayerFragment.this.backgroundDrawable;
				}
				drawable.setLevel(current == null ? 5000 : current.getLevel());
				layout.setBackground(drawable);
			}

		};

		// The peek height is handed to the insets listener, which lays the root out against the
		// window insets.
		int peekHeight = context.getResources().getDimensionPixelSize(R.dimen.player_peek_height);
		view.setOnApplyWindowInsetsListener(new PlayerInsetsListener(peekHeight));
	}

	/**
	 * Visibility reaches a child only when the sheet is in its state: collapsed for the collapsed
	 * player, expanded for the expanded one. While dragging or settling both get false. Without a
	 * host nothing is passed down.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisible) {
		super.setUserVisibleHint(isVisible);

		if (host != null) {
			int sheetState = host.getSheetState(this);
			FragmentManager fm = getChildFragmentManager();
			Fragment collapsedFragment = fm.findFragmentByTag("COLLAPSED_PLAYER");
			if (collapsedFragment != null) {
				collapsedFragment.setUserVisibleHint(isVisible && sheetState == BottomSheetBehavior.STATE_COLLAPSED);
			}
			Fragment expandedFragment = fm.findFragmentByTag("EXPANDED_PLAYER");
			if (expandedFragment != null) {
				expandedFragment.setUserVisibleHint(isVisible && sheetState == BottomSheetBehavior.STATE_EXPANDED);
			}
		}
	}

	@Override
	public void onPlayerPrepared(@NonNull ExpandedPlayerFragment fragment) {
		if (host != null) {
			host.consumePrepared(this);
		}
	}

	@Override
	public void onPageChanged(@NonNull CollapsedPlayerFragment fragment, int state) {
		if (host != null) {
			host.getSheetView(this);
		}
	}

	/**
	 * Boxed so that a missing host yields null rather than a state.
	 */
	@Override
	public Integer getSheetState(@NonNull ExpandedPlayerFragment fragment) {
		return host == null ? null : host.getSheetState(this);
	}

	@Override
	public void onPageSelected(@NonNull ExpandedPlayerFragment fragment, int pageType) {
		if (host != null) {
			host.getSheetView(this);
		}
	}

	@Override
	public void setTouchLocked(@NonNull ExpandedPlayerFragment fragment, boolean locked) {
		// The lock flag is passed straight through as the wanted content visibility.
		setContentVisible(locked);
	}

	/**
	 * Removes the current expanded player and, once the removal commits, runs PlayerStateRunnable
	 * with the page type. With no expanded player the transaction stays empty, so nothing is
	 * committed and the page type is not used. Plain commit throws if called after the state has
	 * been saved.
	 */
	@Override
	public void onPageAttached(@NonNull ExpandedPlayerFragment fragment, @NonNull PlayerPagerAdapter.PageType pageType) {
		FragmentManager fm = getChildFragmentManager();

		final FragmentTransaction transaction = fm.beginTransaction();
		transaction.disallowAddToBackStack();

		if (expandedPlayer != null) {
			transaction.remove(expandedPlayer);
		}

		if (!transaction.isEmpty()) {
			transaction.runOnCommit(new PlayerStateRunnable(this, pageType));
			transaction.commit();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so no callback reaches an activity or parent fragment this fragment has left.
		host = null;
	}

	/*
	 * TransportHost.
	 */

	@Override
	public Duration getCurrentRange() {
		return currentRange;
	}

	@Override
	public ScheduleLoader.Slot currentEntry() {
		// Also returns null when the index no longer fits, for example after a shorter list
		// arrives before updateCurrentEntry runs.
		if (entries == null || currentIndex == -1) {
			return null;
		}
		try {
			return entries.get(currentIndex);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	@Override
	public boolean addListener(@NonNull TransportHost.Listener listener) {
		// Adding the same listener twice returns false and leaves the list unchanged.
		if (listeners.contains(listener)) {
			return false;
		}
		return listeners.add(listener);
	}

	@Override
	public boolean removeListener(@NonNull TransportHost.Listener listener) {
		return listeners.remove(listener);
	}

	/*
	 * Handler message codes, matching the ordinals of PlayerUpdateType.
	 */

	private static final int MESSAGE_PROGRESS_UPDATE = 0;

	private static final int MESSAGE_INTERACTIVE_UPDATE = 1;

	private static final int MESSAGE_ARTWORK_UPDATE = 2;

	/*
	 * Loader callbacks.
	 */

	@Override
	public void onLoaderReset(@NonNull Loader loader) {
		// Clearing the entries keeps the fragment from holding slots after the loader has dropped
		// its data.
		setEntries(null);
	}

	@NonNull
	@Override
	public Loader<List<ScheduleLoader.Slot>> onCreateLoader(int id, @NonNull Bundle args) {
		// CHANNEL_ID comes from the bundle built in updateCurrentQueueId.
		int channelId = args.getInt("CHANNEL_ID");
		ScheduleLoader loader = new ScheduleLoader(requireContext(), channelId);
		final Resources res = getResources();
		// A stale limit of zero seconds leaves staleCacheControl at the loader's own default; for
		// example, 300 gives maxStale 300 seconds.
		Duration duration = Duration.ofSeconds(res.getInteger(R.integer.max_stale_response_schedule));
		if (!duration.isZero()) {
			CacheControl.Builder builder = new CacheControl.Builder();
			builder.maxStale((int) duration.getSeconds(), TimeUnit.SECONDS);
			loader.staleCacheControl = builder.build();
		}
		duration = Duration.ofSeconds(res.getInteger(R.integer.schedule_force_load_period));
		// The refresh period is stored and a refresh scheduled only when it differs from the
		// loader's current retryPolicy.
		if (!duration.equals(loader.retryPolicy)) {
			loader.retryPolicy = duration;
			loader.scheduleRefresh();
		}
		return loader;
	}

	@Override
	public void onLoadFinished(@NonNull Loader loader, Object entries) {
		// The cast relies on onCreateLoader returning a loader of List<ScheduleLoader.Slot>.
		setEntries((List<ScheduleLoader.Slot>) entries);
	}

	/*
	 * SheetCallbackRegistry.
	 */

	@Override
	public boolean addSheetCallback(@NonNull BottomSheetBehavior.BottomSheetCallback callback) {
		// Returns false for a callback already registered.
		return sheetCallbacks.addIfAbsent(callback);
	}

	@Override
	public boolean removeSheetCallback(@NonNull BottomSheetBehavior.BottomSheetCallback callback) {
		return sheetCallbacks.remove(callback);
	}

	/**
	 * Forwards a sheet state change to the registered callbacks.
	 */
	public final void dispatchSheetState(View bottomSheet, int state) {
		// Runs after applySheetState, from onStateChanged.
		for (BottomSheetBehavior.BottomSheetCallback callback : sheetCallbacks) {
			callback.onStateChanged(bottomSheet, state);
		}
	}

	/*
	 * Instance.
	 */

	public boolean isInteractive() {
		// Interactive needs a playback state, the listed actions in it, and a current queue item;
		// losing any of these makes it false.
		PlaybackStateCompat state = getPlaybackState();
		return state != null
				&& AppHelpers.hasPlaybackAction(518L, state)
				&& getCurrentQueueItem() != null;
	}

	/**
	 * Maps a sheet state to child fragments. DRAGGING adds or shows both players, COLLAPSED only
	 * the collapsed one, EXPANDED only the expanded one; HIDDEN hides both. SETTLING changes no
	 * fragments. Work that needs the committed fragments is deferred to PlayerUpdateRunnable.
	 */
	public final void applySheetState(View view, int newState) {
		if (newState == BottomSheetBehavior.STATE_DRAGGING
				|| newState == BottomSheetBehavior.STATE_SETTLING
				|| newState == BottomSheetBehavior.STATE_COLLAPSED
				|| newState == BottomSheetBehavior.STATE_HIDDEN) {
			// EXPANDED is missing here, so a content hide started while expanded survives until
			// the sheet moves again.
			setContentVisible(true);
		}

		/*
		 * Don't adjust fragments while settling.
		 */
		if (newState == BottomSheetBehavior.STATE_SETTLING) {
			// Only the content visibility changes while settling; the fragments wait for the final
			// state.
			return;
		}

		final FragmentManager fm = getChildFragmentManager();
		boolean adjustViews;

		final FragmentTransaction trans = fm.beginTransaction();
		final boolean addCollapsedFragment = newState == BottomSheetBehavior.STATE_COLLAPSED
				|| newState == BottomSheetBehavior.STATE_DRAGGING;
		final boolean addExpandedFragment = newState == BottomSheetBehavior.STATE_EXPANDED
				|| newState == BottomSheetBehavior.STATE_DRAGGING;
		if (addCollapsedFragment) {
			if (collapsedPlayer == null) {
				/*
				 * Create a new Collapsed fragment.
				 */
				collapsedPlayer = new CollapsedPlayerFragment();
				// The tag must match the lookups in onCreate, setUserVisibleHint and setContentVisible.
				trans.add(cradle.getId(), collapsedPlayer, "COLLAPSED_PLAYER");
				// adjustViews is true only when a fragment is newly added in this call, never for
				// a plain show.
				adjustViews = true;
			} else {
				/*
				 * Reuse existing fragment.
				 */
				trans.show(collapsedPlayer);
				adjustViews = false;
			}
		} else {
			if (collapsedPlayer != null) {
				trans.hide(collapsedPlayer);
			}
			adjustViews = false;
		}
		if (addExpandedFragment) {
			if (expandedPlayer == null) {
				/*
				 * Create a new Expanded fragment.
				 */
				Bundle args = new Bundle(1);
				if (pendingContentPage != null) {
					args.putSerializable("INITIAL_CONTENT_PAGE", pendingContentPage);
				}
				ExpandedPlayerFragment fragment = new ExpandedPlayerFragment();
				fragment.setArguments(args);
				expandedPlayer = fragment;
				pendingContentPage = null;
				trans.add(cradle.getId(), expandedPlayer, "EXPANDED_PLAYER");
				// This also overrides a false set by the collapsed branch, so adding either player
				// is enough.
				adjustViews = true;
			} else {
				/*
				 * Reuse existing fragment.
				 */
				trans.show(expandedPlayer);
			}
		} else if (expandedPlayer != null) {
			trans.hide(expandedPlayer);
		}

		final boolean isDragging = newState == BottomSheetBehavior.STATE_DRAGGING;
		// Captured now, before the commit, so the runnable sees the visibility this transaction
		// was built under.
		final boolean showedPlayer = getUserVisibleHint();
		// Showing or hiding a fragment that is already so still counts as a pending operation;
		// only a state with no players at all leaves the transaction empty.
		if (!trans.isEmpty()) {
			trans.disallowAddToBackStack();
			trans.runOnCommit(new PlayerUpdateRunnable(
					this,
					showedPlayer,
					isDragging,
					addCollapsedFragment,
					addExpandedFragment,
					adjustViews,
					view,
					newState));
			// Allowing state loss avoids a crash when the sheet settles after onSaveInstanceState;
			// the transaction may then be lost on recreation.
			trans.commitAllowingStateLoss();
		}
	}

	/*
	 * Methods
	 */

	public final void setContentVisible(final boolean visible) {
		// contentVisible changes only once the expanded player has a view, so earlier calls are
		// dropped and the flag still differs on the next attempt.
		if (visible == contentVisible || cradle == null) return;

		Fragment expandedFragment = getChildFragmentManager().findFragmentByTag("EXPANDED_PLAYER");
		if (expandedFragment == null || getView() == null || expandedFragment.getView() == null) {
			return;
		}

		final View anchor = getView();
		final View content = expandedFragment.getView();

		contentVisible = visible;
		Resources res = getResources();
		float toScale = 1f, alpha = 1f;
		if (!visible) {
			alpha = 0f;
			// Hiding fades to transparent and shrinks to the resource scale; showing returns to
			// full opacity and scale 1.
			toScale = ResourcesCompat.getFloat(res, R.dimen.player_fragment_content_hide_scale);
		}
		// withLayer adds a hardware layer only for the animation, so the content starts from no
		// layer.
		content.setLayerType(View.LAYER_TYPE_NONE, null);

		final ViewPropertyAnimator viewAnimator = content.animate().withLayer()
				.alpha(alpha)
				.scaleX(toScale)
				.scaleY(toScale)
				.setInterpolator(visible ? Interpolators.LINEAR_OUT_SLOW_IN : null);
		viewAnimator.setListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(Animator animator) {
				// The flags are read from this fragment's root and applied to the content. Showing
				// clears hide-navigation and fullscreen, hiding sets both, so the system bars
				// follow the content.
				int visibility = anchor.getSystemUiVisibility();
				visibility = visible
						? visibility & ~(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN)
						: visibility | (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
				content.setSystemUiVisibility(visibility);
			}

			@Override
			public void onAnimationCancel(Animator animator) {
				// content.animate() hands back the same animator on every call, so listeners are
				// cleared to keep them out of the next animation on this view.
				viewAnimator.setListener(null);
				viewAnimator.setUpdateListener(null);
				if (visible) {
					content.requestLayout();
				}
			}

			@Override
			public void onAnimationEnd(Animator animator) {
				viewAnimator.setListener(null);
				viewAnimator.setUpdateListener(null);
				if (visible) {
					content.requestLayout();
				}
			}

		});

		// The cradle tint goes from its current colour to the captured tint when showing, or to
		// white when hiding; missing tints count as white, and equal colours add no update
		// listener.
		int from = cradle.getBackgroundTintList() == null ? Color.WHITE
				: cradle.getBackgroundTintList().getDefaultColor();
		int to = visible
				? backgroundTint == null ? Color.WHITE : backgroundTint.getDefaultColor()
				: Color.WHITE;
		if (from != to) {
			final ArgbEvaluatorCompat evaluator = ArgbEvaluatorCompat.getInstance();
			viewAnimator.setUpdateListener(
					new PlayerColorAnimatorListener(this, evaluator, from, to, visible));
		}
		viewAnimator.start();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Only the saved background level is written into outState.
		outState.putAll(savedState);
	}

	/**
	 * Set a new entry list and update the progress.
	 */
	public final void setEntries(List<ScheduleLoader.Slot> entries) {
		// Lists are compared element by element, so an equal list replaces the reference but skips
		// the recompute; null to null is also a no-op.
		boolean eq = Objects.equals(this.entries, entries);
		this.entries = entries;
		if (eq) {
			return;
		}
		// Resetting the index makes the old entry read as null, so any slot found next counts as a
		// change and listeners are told.
		currentIndex = -1;

		PlaybackStateCompat playback = getPlaybackState();

		// With no playback state the duration is null, which leaves the index at -1.
		updateCurrentEntry(playback == null ? null : Duration.ofMillis(playback.getPosition()));

		int state = playback == null ? PlaybackStateCompat.STATE_NONE : playback.getState();
		Bundle extras = playback == null ? null : playback.getExtras();
		// Missing extras count as an empty flag set.
		EnumSet<PlaybackStates.Flag> actions = extras == null ? EnumSet.noneOf(PlaybackStates.Flag.class)
				: (EnumSet<PlaybackStates.Flag>) extras.getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS);
		scheduleProgressUpdates(state, actions);
	}

	@Override
	public void updateCurrentQueueId() {
		// After the base class picks the current item, this refreshes cradle art (only while
		// user-visible), starts or stops the schedule loader, and finally re-evaluates the
		// interactive state.
		super.updateCurrentQueueId();
		MediaSessionCompat.QueueItem current = getCurrentQueueItem();

		if (getUserVisibleHint()) {
			Pair artPair;
			if (current == null) {
				// The pair holds the media's own art URI and a fallback resolved from the ids,
				// either of which may be null.
				artPair = Pair.create(null, null);
			} else {
				final Bundle extras = current.getDescription().getExtras();
				final Parcelable mediaArtUri = extras.getParcelable(MediaSessionCallback.DESCRIPTION_ART_URI);
				final Integer archiveId = AppHelpers.getBundleInteger(extras, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
				final Integer episodeId = AppHelpers.getBundleInteger(extras, MediaSessionCallback.DESCRIPTION_EPISODE_ID);
				Integer channelId = ProviderBatchOps.ifEqual(archiveId, episodeId);
				Object resolvedArtUri;
				// When ifEqual yields a channel id, the station art is used; when hasBothIds
				// holds, the archive URI is used; otherwise there is no fallback.
				if (channelId != null) {
					ChannelListParser.Station station = ChannelListParser.Station.fromId(channelId);
					resolvedArtUri = station != null ? station.getArtUri() : null;
				} else if (ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
					resolvedArtUri = ArchiveEpisodeLoader.ARCHIVE_URI;
				} else {
					resolvedArtUri = null;
				}
				artPair = Pair.create(mediaArtUri, resolvedArtUri);
			}

			Object mediaArtUri = artPair.first;
			// With neither URI no request is made and the cradle keeps its current background.
			if (mediaArtUri != null || artPair.second != null) {
				Object resolvedArtUri = artPair.second;
				ImageRequestManager requestManager = AppHelpers.getGlideRequestManagerForFragment(this);
				// Low priority, RGB_565 and no animation keep the background art cheap; the
				// placeholder shows until a result arrives.
				RequestOptions transportOptions = (RequestOptions) new RequestOptions()
						.placeholder(backgroundDrawable)
						.format(DecodeFormat.PREFER_RGB_565)
						.priority(Priority.LOW)
						.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.dontAnimate();

				ImageRequestBuilder baseRequest = mediaArtUri == null
						? null
						: AppHelpers.applyModelToRequest(requestManager.asDrawable(), mediaArtUri);

				if (mediaArtUri != null) {
					// When AppHelpers supplies a signature for the URI, it is applied to the
					// request.
					ObjectKey signature = AppHelpers.getLastModifiedSignature(requireContext(), mediaArtUri);
					if (signature != null) {
						baseRequest = baseRequest.applyDecodeOptions(signature);
					}
				}

				/*
				 * The resolved art is loaded as the thumbnail of the media art.
				 */
				RequestBuilder artRequest = AppHelpers.applyModelToRequest(
						AppHelpers.getGlideRequestManagerForFragment(this).asDrawable(), resolvedArtUri)
						.error(backgroundDrawable)
						.apply(transportOptions)
						.autoClone();

				// Without media art the fallback request is the whole request; with it, the
				// fallback shows as a thumbnail until the media art loads.
				RequestBuilder fullRequest;
				if (baseRequest == null) {
					fullRequest = artRequest;
				} else {
					baseRequest.thumbnail(artRequest);

					BaseRequestOptions options = (ImageRequestBuilder) baseRequest.applyOptions(transportOptions).disallowHardwareConfig();
					Transformation[] transformations = {
							new CenterCrop(),
							new ColorOverlayTransformation(
									backgroundTint == null ? Color.DKGRAY : backgroundTint.getDefaultColor())
					};
					// Media art is centre-cropped and overlaid with the background tint, dark gray
					// when there is none.
					fullRequest = (ImageRequestBuilder) options.transform(new MultiTransformation<>(transformations));
				}

				// The result reaches artTarget.setDrawable, which wraps it and copies the current
				// level.
				fullRequest.into(artTarget);
			}
		}

		MediaDescriptionCompat description = current == null ? null : current.getDescription();
		Uri mediaId = description == null ? null : description.getMediaUri();
		LoaderManager loaderManager = LoaderManager.getInstance(this);
		// No queue item means no schedule, so the loader is dropped and the entries cleared at
		// once.
		if (current == null) {
			loaderManager.destroyLoader(0);
			setEntries(null);
		} else {
			/*
			 * Load the schedule of the channel, if any.
			 */
			Bundle extras = description.getExtras();
			Integer channelId = ProviderBatchOps.ifEqual(
					AppHelpers.getBundleIntegerOr(extras, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID, null),
					AppHelpers.getBundleIntegerOr(extras, MediaSessionCallback.DESCRIPTION_EPISODE_ID, null));
			if (channelId != null) {
				Bundle bundle = new Bundle(1);
				bundle.putInt("CHANNEL_ID", channelId);
				ScheduleLoader scheduleLoader = (ScheduleLoader) loaderManager.getLoader(0);
				// For the same channel initLoader keeps the loaded data; for another channel,
				// restartLoader replaces loader 0 so old slots are not matched.
				if (scheduleLoader != null && scheduleLoader.channelId == channelId.intValue()) {
					loaderManager.initLoader(0, bundle, this);
				} else {
					loaderManager.restartLoader(0, bundle, this);
				}
			} else {
				loaderManager.destroyLoader(0);
				/*
				 * Without art, ask the session to update the playlist entry art.
				 */
				if (extras.getParcelable(MediaSessionCallback.DESCRIPTION_ART_URI) == null) {
					MediaControllerCompat controller = getSessionController();
					if (controller != null) {
						final Context context = getContext();
						if (context != null) {
							PreferenceManager.getDefaultSharedPreferences(context);
						}

						if (mediaId != null) {
							String showId = extras.getString(MediaSessionCallback.DESCRIPTION_SHOW_ID);
							// ContentUris.parseId reads the trailing numeric path segment as the
							// playlist entry id.
							long id = ContentUris.parseId(mediaId);
							Bundle bundle = new Bundle(5);
							bundle.putLong(MediaSessionCallback.PLAYLIST_ENTRY_ID, id);
							if (showId != null) bundle.putString(MediaSessionCallback.SHOW_ID, showId);
							bundle.putBoolean(MediaSessionCallback.REQUEST_LIVE_SEGMENT_CACHE_CONTROL_FORCE_NETWORK, false);
							bundle.putBoolean(MediaSessionCallback.CAN_OVERWRITE_ART_URI, false);
							bundle.putParcelable(MediaSessionCallback.FALLBACK_ART_URI, ArchiveEpisodeLoader.ARCHIVE_URI);
							controller.sendCommand(MediaSessionCallback.UPDATE_PLAYLIST_ENTRY_ART, bundle, null);
						}
					}
				}
			}
		}

		// Runs last so the queue item chosen above feeds isInteractive.
		updateInteractiveState();
	}

	/**
	 * Update the position.
	 */
	public final void updatePosition(@NonNull PlaybackStateCompat state) {
		// Ignores states whose update time is 0 or equals the last one handled, so repeated
		// reports do not recompute the slot.
		if (!getUserVisibleHint()) return;
		long pos = state.getLastPositionUpdateTime();
		if (pos != 0 && pos != lastPosition) {
			updateCurrentEntry(Duration.ofMillis(state.getPosition()));
			lastPosition = pos;
		}
	}

	/**
	 * Terminal states also cancel pending playlist-art requests. Progress ticks are always
	 * cancelled and restarted only while visible, playing and holding slots.
	 */
	public final void scheduleProgressUpdates(int playbackState, EnumSet<PlaybackStates.Flag> actions) {
		if (playbackState == PlaybackStateCompat.STATE_NONE
				|| playbackState == PlaybackStateCompat.STATE_STOPPED
				|| playbackState == PlaybackStateCompat.STATE_ERROR) {
			handler.removeMessages(MESSAGE_ARTWORK_UPDATE);
		}
		handler.removeMessages(MESSAGE_PROGRESS_UPDATE);
		if (getUserVisibleHint() && AppHelpers.isPlayingState(playbackState, actions)) {
			if (entries == null || entries.isEmpty()) {
				// Nothing to show.
				return;
			}
			Resources res = getResources();
			handler.removeMessages(MESSAGE_PROGRESS_UPDATE);
			Duration duration = Duration.ofMillis(res.getInteger(R.integer.transport_progress_update_period));
			if (!duration.isZero()) {
				long millis = duration.toMillis();
				// For example, a 1000 ms period sends message 0 with arg1 1 and arg2 1000,
				// delivered after 1000 ms; a zero period sends nothing.
				Message msg = handler.obtainMessage(MESSAGE_PROGRESS_UPDATE, 1, (int) millis);
				msg.getTarget().sendMessageDelayed(msg, millis);
			}
		}
	}

	/**
	 * Finds the slot on air. The time is the initial playback time plus the position; the first
	 * slot whose range contains it wins. For a slot from 10:00 to 12:00, a start at 10:30 and a 45
	 * minute position, the time is 11:15, the slot matches, and currentRange becomes 30 minutes
	 * (slot start to playback start).
	 */
	public final void updateCurrentEntry(@Nullable Duration duration) {
		boolean isShowMode = duration != null
				&& entries != null
				&& !entries.isEmpty();
		Bundle bundle = isShowMode ? getCurrentItemExtras() : null;
		// Show mode also needs EXTRA_INITIAL_PLAYBACK_TIME in the current item's extras, and without
		// it the index stays -1.
		isShowMode &= bundle != null
				&& bundle.containsKey(PlayerMediaBrowserService.EXTRA_INITIAL_PLAYBACK_TIME);
		int index = -1;
		Duration range = Duration.ZERO;
		if (isShowMode) {
			Instant epochStart = ThreeTenParcelables.readInstant(bundle.getBundle(PlayerMediaBrowserService.EXTRA_INITIAL_PLAYBACK_TIME));
			Instant epoch = epochStart.plus(duration);
			ScheduleLoader.Slot entry = null;
			int size = entries.size();
			for (index = 0; index < size; index++) {
				entry = entries.get(index);
				if (entry.timeRange.contains(epoch)) {
					break;
				}
			}
			// No slot contains the time, so the index falls back to -1 and the range stays zero.
			if (index == size) {
				index = -1;
			} else {
				range = Duration.between(entry.timeRange.getLower(), epochStart);
			}
		}

		// The old entry is read before the index changes, since currentEntry reads currentIndex.
		ScheduleLoader.Slot entryOld = currentEntry();
		Duration rangeOld = currentRange;

		currentIndex = index;
		ScheduleLoader.Slot entryNew = currentEntry();

		currentRange = range;

		boolean entryChanged = !Objects.equals(entryOld, entryNew);
		boolean rangeChanged = !Objects.equals(rangeOld, currentRange);
		// Playlist art is requested only when the slot changes to a non-null one with a session
		// connected, and only when hasOnlyFirstId holds for the item's ids.
		if (entryChanged && entryNew != null && getSessionController() != null) {
			final Context context = getContext();
			if (context != null) {
				PreferenceManager.getDefaultSharedPreferences(context);
			}
			MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();
			MediaDescriptionCompat description = queueItem == null ? null
					: queueItem.getDescription();
			Uri descMediaUri = description == null ? null
					: description.getMediaUri();
			if (descMediaUri != null) {
				Bundle descExtras = description.getExtras();
				if (ProviderBatchOps.hasOnlyFirstId(
						AppHelpers.getBundleInteger(descExtras, MediaSessionCallback.DESCRIPTION_ARCHIVE_ID),
						AppHelpers.getBundleInteger(descExtras, MediaSessionCallback.DESCRIPTION_EPISODE_ID))) {
					long id = ContentUris.parseId(descMediaUri);
					Bundle artBundle = new Bundle(4);
					artBundle.putLong(MediaSessionCallback.PLAYLIST_ENTRY_ID, id);
					// Unlike the request in updateCurrentQueueId, this one names the slot's show,
					// forces the network and gives no fallback art.
					artBundle.putString(MediaSessionCallback.SHOW_ID, entryNew.show.showId);
					artBundle.putBoolean(MediaSessionCallback.REQUEST_LIVE_SEGMENT_CACHE_CONTROL_FORCE_NETWORK, true);
					artBundle.putParcelable(MediaSessionCallback.FALLBACK_ART_URI, null);
					Resources res = getResources();

					// Wait until the entry art delay has passed, plus a random slop.
					Duration duration2 = Duration.between(
							entryNew.timeRange.getLower().plusMillis(res.getInteger(R.integer.channel_update_playlist_entry_art_delay)),
							Instant.now());
					Duration duration3 = Duration.ZERO;
					duration2 = (duration3.compareTo(duration2) <= 0 ? duration3 : duration2).abs();
					if (!duration2.isZero()) {
						duration3 = Duration.ofMillis(res.getInteger(R.integer.channel_update_playlist_entry_art_max_slop));
					}
					// nextInt(max + 1) makes the slop run from 0 to the max inclusive; a zero max
					// adds none.
					duration3 = !duration3.isZero() ? Duration.ofMillis(new Random().nextInt((int) duration3.toMillis() + 1))
							: duration3;
					// A newer slot replaces any art request still pending for an older one.
					handler.removeMessages(MESSAGE_ARTWORK_UPDATE);
					handler.sendMessageDelayed(
							handler.obtainMessage(MESSAGE_ARTWORK_UPDATE, artBundle),
							duration2.plus(duration3).toMillis());
				}
			}
		}

		// Listeners hear only real changes of slot or offset.
		if (entryChanged || rangeChanged) {
			for (TransportHost.Listener listener : listeners) {
				listener.onTransportChanged(this);
			}
		}
	}

	/**
	 * Becoming interactive reaches the host at once. Becoming non-interactive is delayed through
	 * message 1, and the field changes immediately either way. A drop and recovery within the
	 * debounce period cancels the message, so the host sees only the recovery. A zero debounce
	 * period notifies at once.
	 */
	public final void updateInteractiveState() {
		boolean stateInteractive = isInteractive();
		if (interactive == stateInteractive) return;
		interactive = stateInteractive;

		// Cancel any update in-flight.
		handler.removeMessages(MESSAGE_INTERACTIVE_UPDATE);

		// Debounced update for non-interactive states.
		if (!stateInteractive) {
			final Duration debounceDuration = Duration.ofMillis(getResources()
					.getInteger(R.integer.player_non_interactive_state_debounce_period));
			if (!debounceDuration.isZero()) {
				handler.sendEmptyMessageDelayed(MESSAGE_INTERACTIVE_UPDATE, debounceDuration.toMillis());
				return;
			}
		}

		if (host != null) {
			host.onInteractiveChanged(this);
		}
	}

	/**
	 * A bottom sheet behaviour that never starts nested scrolls, so scrolling content inside the
	 * sheet cannot drag it, and that adds peekOffset to explicit peek heights.
	 */
	public static class Behavior<V extends View>
			extends UpdatableBottomSheetBehavior<V> {

		/**
		 * Applied only on the next setPeekHeight call; changing it alone does not move the sheet.
		 */
		public int peekOffset;

		public Behavior() {
			super();
		}

		public Behavior(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onStartNestedScroll(
				@NonNull CoordinatorLayout coordinatorLayout,
				@NonNull V child,
				@NonNull View directTargetChild,
				@NonNull View target,
				int nestedScrollAxes,
				int type) {
			return false;
		}

		@Override
		public void setPeekHeight(int heightPixels) {
			// The automatic peek constant is passed through unchanged; an explicit 64 px with an
			// offset of 16 becomes 80 px.
			int height = heightPixels == PEEK_HEIGHT_AUTO ? heightPixels
					: heightPixels + peekOffset;
			super.setPeekHeight(height);
		}

	}

}
