/*
 * Drives an expanded media player shown in a bottom sheet: a content ViewPager of player pages, a
 * title pager and toolbar in a decor area, a seconds-based progress bar, a rotating watermark, a
 * floating action button and a row of page buttons. Media session data (playback state, current
 * queue item extras) enters through onPlaybackStateUpdated, updateCurrentQueueId and
 * updatePlayerState, and is pushed into the two pager adapters, the progress bar and a toolbar
 * menu that is rebuilt from scratch on every change. The host found in onAttach supplies the sheet
 * state and the current schedule entry, and is told about page selection, slide progress and touch
 * locking. A single Handler carries periodic progress ticks, deferred pager work and the results
 * of background tasks. onAttach, onCreate and onViewCreated set up the host, the adapters and the
 * views plus their listeners, in that order; onDestroyView, onDestroy and onDetach undo them in
 * reverse.
 */
package com.dalrato.wfmu.fragment.player.expanded;

import android.annotation.SuppressLint;
import android.app.assist.AssistContent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LayoutDirection;
import android.util.Pair;
import android.util.Range;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.playlist.ConfirmDownloadDialogFragment;

import com.annimon.stream.Collectors;
import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;
import com.dalrato.wfmu.app.WFMUApplication;
import com.dalrato.wfmu.fragment.player.PlayerFragment;
import com.dalrato.wfmu.widget.ProgressBarCompat;
import com.dalrato.wfmu.widget.Toolbar2;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.rd.PageIndicatorView;

import download.DownloadHelper;
import app.dialog2.PlaybackController;

import app.nowplaying.player.TransportHost;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;

import app.player.expanded.PageSelectRunnable;
import app.player.expanded.ScrollStateRunnable;
import app.player.expanded.PageScrollRunnable;
import app.player.expanded.PlayerPagerAdapter;
import app.player.expanded.PlayerPagerAdapter.PageType;
import app.player.expanded.PlayerPageCallbacks;
import app.player.expanded.PlayerPagerAdapter2;
import app.player.expanded.PagerLayoutChangeListener;
import app.player.expanded.ExpandedPlayerMessageHandler;
import app.player.expanded.ImageButtonLookup;
import app.player.expanded.SecondArgSelector;
import app.player.expanded.BooleanFlagMapper;
import app.player.expanded.FloatAnimationFactory;
import app.player.expanded.TabClickListener;
import app.player.expanded.FabClickListener;
import app.player.expanded.ShareActionPredicate;
import app.player.expanded.InsetsListener;
import app.player.expanded.PlayerTouchListener;
import app.player.expanded.PlayerButtonListener;
import app.player.expanded.ToolbarMenuListener;
import app.player.expanded.NotFragmentPredicate;
import app.player.expanded.MetadataMapper;
import app.player.expanded.HasPositionPredicate;
import app.player.expanded.OverflowEntryFilter;
import app.player.expanded.EntryKeyFunction;
import app.player.expanded.LiveSegmentLoaderTask;

import app.media.customactions.SkipToPreviousSegmentCustomAction;
import app.media.customactions.UndoSeekCustomAction;
import app.media.customactions.SkipToNextSegmentCustomAction;
import app.media.customactions.SkipToSegmentCustomAction;

import app.comment.ExpandedPlayerCommentsFragment;

import app.bottomsheet.BottomSheetStateCallback;
import dialog.MessageDialogFragment;
import playback.dialog.PlaybackPositionDialog;
import app.insets.SpaceInsetsListener;
import data.provider.SegmentColumns;
import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import com.google.android.exoplayer2.SeekParameters;
import app.settings.SettingsFragment;
import app.shake.ShakeDetector;
import sheet.SheetCallbackRegistry;
import ui.timepicker.TimePickerFragment;
import app.playerui.TransportFragment;
import app.util2.Interpolators;
import app.util2.ProgressBarUtils;
import app.util2.SparseIntArrayFactory;
import app.ui.ValidPositionPredicate;
import app.util.AppHelpers;
import app.archive.segments.ProviderBatchOps;
import dialog.DialogCallbacks;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;

import app.playback2.QueueFragment;

import app.media.FragmentCallbacks;
import app.media.FragmentCallbacksKt;

/**
 * Implements the listener and host interfaces of its child fragments, dialogs and the Cast
 * framework so they can all call back here; the superclass provides the session controller,
 * playback state and queue, and the visibleToUser, receiverRegistered, controllerActive,
 * playerType and optionsMenu fields used throughout.
 */
public final class ExpandedPlayerFragment extends PlaybackController
        implements TransportHost.Listener,
        ShakeDetector.Listener,
        PlaybackPositionDialog.OnEntrySelectedListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        QueueFragment.QueueHost, TransportFragment.TransportCallbacks,
        ExpandedPlayerCommentsFragment.CommentsHost, SheetCallbackRegistry<Object>, FragmentCallbacks,
        MessageDialogFragment.Listener,
        ConfirmDownloadDialogFragment.ConfirmDialogListener,
        TimePickerFragment.TimeSetListener,
        CastStateListener {

    /**
     * Tag under which the storage rationale dialog is shown; onPositiveClick compares against it
     * to tell that dialog apart, and showDownloadDialog removes any fragment still carrying it
     * before showing a new one.
     */
    public static final String DOWNLOAD_RATIONALE_TAG =
            ExpandedPlayerFragment.class.getSimpleName() + ".DOWNLOAD_RATIONALE";

    /**
     * Fallback page used in onCreate when no saved selection exists, and in updateCurrentQueueId
     * when the arguments name no INITIAL_CONTENT_PAGE.
     */
    public static final PageType DEFAULT_PAGE = PageType.TRANSPORT;

    /**
     * First of the parent fragment or the activity that implements ExpandedPlayerHost, set in
     * onAttach and cleared in onDetach; every use checks for null because callbacks can arrive
     * while the fragment is detached.
     */
    public ExpandedPlayerHost host3;
    /**
     * Absolute value of a dimension resource; updateWatermark multiplies it by a signed ratio, so
     * the watermark tilts one way on pages before the transport page and the opposite way on pages
     * after it.
     */
    public float watermarkRotation;
    /**
     * Session timestamp of the last position drawn by updateProgressFromState; 0 means nothing has
     * been drawn yet, which makes the next update animate, and updateProgressIfChanged skips
     * states that carry this same timestamp.
     */
    public long lastPositionUpdateTime;
    /**
     * Copied from TransportFragment.isPagerBusy in onTransportRefresh; while true,
     * updateTitleEnabled keeps the title pager disabled.
     */
    public boolean pagerBusy;
    public ShakeDetector shakeDetector;
    /**
     * Changed only through setSnackbarShown, which notifies expandedListeners; while true the
     * delete-download item stays disabled and isDownloadSucceeded returns true.
     */
    public boolean expanded;
    public MenuItem mediaRouteItem;
    public CoordinatorLayout coordinator;
    public TextView watermark;
    public PageIndicatorView pageIndicator;
    public ViewPager2 contentPager;
    public ProgressBarCompat progressBar;
    public FloatingActionButton fab;
    public ConstraintLayout decorContent;
    public ViewPager2 titlePager;
    public Toolbar2 toolbar;
    public LinearLayout pageButtons;
    public Space systemWindowInsetBottom;
    public ImageButton pageTransport;
    /**
     * Tracks whether the playback extras carry a sleep timer end; a change rebuilds the menu so
     * the sleep items switch between their "in" and "more" titles and the cancel group appears or
     * hides.
     */
    public boolean sleepTimerActive;
    public GestureDetectorCompat gestureDetector;
    /**
     * Restored from saved state or set to DEFAULT_PAGE in onCreate; a confirmed single tap returns
     * the content pager to it. onPageSelected assigns it the page pending from the previous
     * selection, so it trails the visible page by one selection.
     */
    public PageType selectedPage;
    /**
     * Content pager adapter created in onCreate; its page list is replaced in updateCurrentQueueId
     * and it is set to null in onDestroy.
     */
    public PlayerPagerAdapter pagerAdapter;
    /**
     * Title pager adapter; besides its page list it holds the current schedule entry and media
     * description, refreshing its pages only when either changes, and its user-visible flag is
     * what updateTitleEnabled toggles.
     */
    public PlayerPagerAdapter2 playerPagerAdapter2;
    /**
     * Read from the configuration in onViewCreated; decides whether the page buttons slide out
     * toward the left or the right.
     */
    public int layoutDirection = LayoutDirection.LTR;
    /**
     * Index of the TRANSPORT page in the sorted page list, set in updateCurrentQueueId. While it
     * is -1, updateWatermark does nothing, and updatePageButtonsOffset measures every page offset
     * as a distance from this index.
     */
    public int transportPosition = -1;

    /**
     * Used by gestureDetector, which onViewCreated creates with long press disabled. A double tap
     * unlocks host touch on its second down event and locks it again on up or cancel, so touch is
     * unlocked only while the second tap is held.
     */
    public final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            // Receives every event of the second tap of a double tap; events are consumed only
            // when a host is present, otherwise false is returned.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (host3 != null) {
                        host3.setTouchLocked(ExpandedPlayerFragment.this, false);
                        return true;
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (host3 != null) {
                        host3.setTouchLocked(ExpandedPlayerFragment.this, true);
                        return true;
                    }

                    break;
            }

            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A single tap that is not part of a double tap scrolls the content pager back to
            // selectedPage; the tap counts as handled whenever both pager and adapter exist, even
            // if selectedPage is null or missing from the page list.
            if (pagerAdapter != null && contentPager != null) {
                if (selectedPage != null) {
                    int position = pagerAdapter.pages.indexOf(selectedPage);
                    if (position != -1) {
                        contentPager.setCurrentItem(position, true);
                    }
                }

                return true;
            }

            return super.onSingleTapConfirmed(e);
        }
    };

    /**
     * Callbacks registered by other components through addSheetCallback; the copy-on-write list
     * lets a callback add or remove itself while onStateChanged or onSlide is iterating over it.
     */
    public final CopyOnWriteArrayList<BottomSheetBehavior.BottomSheetCallback> bottomSheetCallbacks =
            new CopyOnWriteArrayList<>();

    /**
     * Animations paired with a direction flag: onReleaseVelocity starts each one with the release
     * ratio, negated when the flag is false, and onSlide finishes them once the sheet is fully
     * open. Cleared in onDestroyView.
     */
    public final ArrayList<Pair<DynamicAnimation, Boolean>>
        slideTransitions = new ArrayList<>(1);

    /**
     * Registered with the host in onViewCreated and removed in onDestroyView; it updates this
     * fragment's own views first and then forwards every event to bottomSheetCallbacks.
     */
    public final BottomSheetStateCallback bottomSheetCallback =
            new BottomSheetStateCallback(null) {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // The previous state is captured before the field is overwritten so onStateTransition
            // receives both the new and the old value.
            int oldState = this.state;
            this.state = newState;
            onStateTransition(bottomSheet, newState, oldState);

            boolean stateExpanded = newState == BottomSheetBehavior.STATE_EXPANDED;

            // The title pager is enabled only in the expanded state (plus the further checks in
            // updateTitleEnabled), and the content pages are marked visible exactly while
            // expanded.
            updateTitleEnabled(newState);
            pagerAdapter.setUserVisible(stateExpanded);

            // A one-time tap target points at the page indicator the first time the sheet reaches
            // the expanded state; the preference flag is written only when the target is
            // dismissed, so it is offered again on the next expansion until that happens.
            FragmentActivity activity = getActivity();
            if (activity != null && stateExpanded) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity);
                if (!sharedPreferences.getBoolean(PLAYER_BOTTOM_EXPANDED_PLAYER_EXPANDED, false)) {
                    Context context = requireContext();

                    TapTarget target = TapTarget.forView(pageIndicator,
                            getText(R.string.tap_target_title_player_expanded_page_indicator),
                            getText(R.string.tap_target_description_player_expanded_page_indicator));

                    target.dimColor(android.R.color.background_light);
                    AppHelpers.readThemeColors(context, target);

                    TapTargetView.showFor(activity, target, new TapTargetView.Listener() {
                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            sharedPreferences.edit()
                                    .putBoolean(PLAYER_BOTTOM_EXPANDED_PLAYER_EXPANDED, true)
                                    .apply();
                        }
                    });
                }
            }

            {
                // Hardware layers are used only while dragging or settling, when onSlide changes
                // alpha and scale on every frame; any other state drops the layers again.
                boolean layerAnimation =
                        newState == BottomSheetBehavior.STATE_DRAGGING ||
                                newState == BottomSheetBehavior.STATE_SETTLING;

                final int layerType = layerAnimation ?
                        View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;
                for (View v : new View[] {
                        toolbar,
                        titlePager,
                        progressBar,
                        pageButtons,
                }) {
                    v.setLayerType(layerType, null);
                }
            }

            // Forwarded after this fragment's own handling, so registered callbacks observe the
            // views already updated for the new state.
            for (BottomSheetBehavior.BottomSheetCallback callback : bottomSheetCallbacks) {
                callback.onStateChanged(bottomSheet, newState);
            }
        }

        @Override
        public void onReleaseVelocity(float ratio) {
            // Only a negative release ratio starts the slide transitions; zero or positive returns
            // at once.
            if (ratio >= 0) {
                return;
            }

            // A null toolbar means the view has been destroyed, so the views and transitions used
            // below no longer exist.
            if (toolbar == null) {
                return;
            }

            titlePager.setLayerType(View.LAYER_TYPE_HARDWARE, null);

            for (Pair<DynamicAnimation, Boolean> pair : slideTransitions) {
                DynamicAnimation animation = pair.first;
                // The flag picks the sign: with a ratio of -2, a pair flagged true starts at
                // velocity -2 and one flagged false at 2.
                animation.setStartVelocity(pair.second ? ratio : -ratio);
                animation.start();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float top, float ratio) {
            // Clamped at 0 so a sheet dragged past its lower bound yields alpha 0 rather than a
            // negative value.
            if (top < 0.0f) {
                top = 0.0f;
            }

            // Once the ratio reaches 1 while top is still below 1, running slide transitions are
            // finished: springs that allow it jump to their end value, anything else is cancelled.
            if (ratio == 1.0f && top < 1.0f) {
                for (Pair<DynamicAnimation, Boolean> pair : slideTransitions) {
                    DynamicAnimation animation = pair.first;
                    if (animation instanceof SpringAnimation
                            && ((SpringAnimation) animation).canSkipToEnd()) {
                        ((SpringAnimation) animation).skipToEnd();
                    } else {
                        animation.cancel();
                    }
                }
            }

            // decor fades in over the last 40% of the slide
            final float alpha =
                top >= 1.0f ?
                    1.0f :
                    top <= 0.6f ?
                        0.0f :
                        (top - 0.6f) / .39999998f;
            // Example: top 0.8 gives alpha (0.8 - 0.6) / 0.4 = 0.5, which passes through
            // FAST_OUT_LINEAR_IN for the view alphas; the scales below use the uninterpolated 0.5.
            final float interpolated = Interpolators.FAST_OUT_LINEAR_IN.getInterpolation(alpha);
            for (View view : new View[] {
                    toolbar,
                    titlePager,
                    progressBar,
                    pageButtons,
            }) {
                view.setAlpha(interpolated);
            }

            // The progress bar grows horizontally and the page buttons vertically in step with the
            // linear fade.
            progressBar.setScaleX(alpha);
            pageButtons.setScaleY(alpha);

            for (BottomSheetBehavior.BottomSheetCallback callback : bottomSheetCallbacks) {
                callback.onSlide(bottomSheet, top);
            }
        }
    };

    /**
     * The menu marks the current page and lets the current page fragment add items, so any change
     * in the adapter's data rebuilds it.
     */
    public DataSetObserver adapterObserver =
            new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateOptionsMenu();
        }
    };

    /**
     * Scroll-state changes are handed to ScrollStateRunnable; the idle state is posted to the
     * handler so it runs after the current callback returns, while dragging or settling runs at
     * once with the boxed state.
     */
    public final ViewPager.OnPageChangeListener titlePageListener = new ScrollStateListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
            boolean idle = state == ViewPager.SCROLL_STATE_IDLE;
            ScrollStateRunnable runnable = new ScrollStateRunnable(this,
                    idle ? null : Integer.valueOf(state), state);
            if (idle) {
                handler.post(runnable);
            } else {
                runnable.run();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    };

    /**
     * Keeps the watermark, page buttons, page fragments, host slide progress, menu and fab in sync
     * with the content pager's position.
     */
    public final ViewPager.OnPageChangeListener contentPageListener = new PageChangeListener() {
        public PageType pendingPage;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Both helpers receive the fractional position; for position 1 with offset 0.25 the
            // combined offset below is 1.25.
            updateWatermark(position, positionOffset);

            final float offset = position + positionOffset;

            updatePageButtonsOffset(offset);

            PlayerPagerAdapter adapter = pagerAdapter;
            if (adapter != null) {
                long itemId = adapter.getItemId(position);
                // Page fragments that implement OnPageChangeListener get the scroll forwarded, and
                // the incoming neighbour gets the complementary offset: at 1.25 the page at
                // position 2 receives offset 0.75.
                Fragment fragment = adapter.fragments.get(itemId);
                if (fragment instanceof ViewPager.OnPageChangeListener) {
                    ((ViewPager.OnPageChangeListener) fragment)
                            .onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                // The ceiling of the fractional position is the neighbour being scrolled in; with
                // offset 0 it equals position, so no second callback is made.
                int nextPosition = (int) Math.ceil((double) position + positionOffset);
                int count = pagerAdapter.getCount();
                if (position != nextPosition && nextPosition >= 0 && nextPosition < count) {
                    Fragment nextFragment = pagerAdapter.getFragment(nextPosition);
                    if (nextFragment instanceof ViewPager.OnPageChangeListener) {
                        ((ViewPager.OnPageChangeListener) nextFragment)
                                .onPageScrolled(nextPosition, 1.0f - positionOffset, positionOffsetPixels);
                    }
                }

                // Overall progress across pages: with 4 pages and an offset of 1.5 the ratio is
                // 1.5 / 3 = 0.5; with one page or none it stays 0, which also avoids dividing by
                // zero.
                final float ratio;
                int lastPosition = count - 1;
                if (lastPosition <= 0) {
                    ratio = 0;
                } else {
                    float last = lastPosition;
                    ratio = Math.min(offset, last) / last;
                }
                if (host3 != null) {
                    host3.onSlideProgress(ExpandedPlayerFragment.this, ratio);
                }
            }
        }

        @Override
        public void onPageSelected(int position) {
            // pendingPage takes the page at the new position, while selectedPage takes the
            // previously pending page, so selectedPage lags by one selection and is null after the
            // first one.
            selectedPage = pendingPage;
            pendingPage = position < 0 && position >= pagerAdapter.getCount() ?
                    null : pagerAdapter.pages.get(position);

            // The menu and fab follow the new page, and the watermark and page buttons snap to the
            // whole position, since the last onPageScrolled call may have left them at a
            // fractional offset.
            invalidateOptionsMenu();
            updateFabForPage();

            updateWatermark(position, 0.0f);

            updatePageButtonsOffset(position);

            if (host3 != null) {
                host3.onPageSelected(ExpandedPlayerFragment.this, position);
            }

            // Remaining selection work is deferred to PageSelectRunnable on the handler so it runs
            // after the pager finishes dispatching this callback.
            handler.post(new PageSelectRunnable(this, position));
        }

        // Uses the signed distance from the transport page, clamped to [-1, 1]: with the transport
        // page at 1, position 0 and offset 0.5 give -0.5, so the watermark tilts by half of
        // -watermarkRotation at half alpha and half scale, and on the transport page it is
        // invisible. A NaN distance falls back to 1.
        public final void updateWatermark(int position, float positionOffset) {
            if (transportPosition == -1) {
                return;
            }

            float ratio = 1.0f;
            float clamped = Math.max(-1.0f, Math.min(1.0f, position + positionOffset -
                transportPosition));
            if (!Float.isNaN(clamped)) {
                ratio = clamped;
            }

            watermark.setRotation(watermarkRotation * ratio);

            float absRatio = Math.abs(ratio);
            watermark.setAlpha(absRatio);
            watermark.setScaleX(absRatio);
            watermark.setScaleY(absRatio);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Same idle-deferral pattern as the title pager, and the watermark keeps a hardware
            // layer only while the pager is moving.
            final boolean idle = state == ViewPager.SCROLL_STATE_IDLE;
            PageScrollRunnable runnable = new PageScrollRunnable(this,
                    idle ? null : Integer.valueOf(state), state);
            if (idle) {
                handler.post(runnable);
            } else {
                runnable.run();
            }

            watermark.setLayerType(
                    idle ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE,
                    null);
        }
    };

    /**
     * Message codes are PlayerMessage ordinals handled by ExpandedPlayerMessageHandler; the same
     * handler runs posted runnables and the ResultReceiver in showNavigationHistory, and onDestroy
     * removes everything still queued on it.
     */
    public final Handler handler =
        new Handler(new ExpandedPlayerMessageHandler(this));

    /**
     * Shared by the live segment loader and the download enqueue task so that one cancel call in
     * onDestroy stops any of them still running.
     */
    public final CancellationSignal cancellationSignal =
        new CancellationSignal();

    /**
     * Notified by setSnackbarShown; entries are added and removed through addSheetCallback and
     * removeSheetCallback.
     */
    public final CopyOnWriteArrayList<ExpandedStateListener>
        expandedListeners = new CopyOnWriteArrayList<>();

    /**
     * Registered recursively in onCreate, so a dialog created or destroyed anywhere below the
     * child manager re-evaluates whether the title pager may be enabled.
     */
    public FragmentManager.FragmentLifecycleCallbacks dialogLifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                    if (f instanceof DialogFragment) {
                        refreshTitleEnabled();
                    }
                }

                @Override
                public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                    if (f instanceof DialogFragment) {
                        refreshTitleEnabled();
                    }
                }
            };

    /**
     * Registered non-recursively, so it sees only direct children of this fragment, which include
     * the content pages.
     */
    public FragmentManager.FragmentLifecycleCallbacks childLifecycleCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
        public boolean handled;

        @Override
        public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
            // A page view added directly to the content pager asks for insets again, so the new
            // page receives the current window insets.
            if (contentPager != null) {
                ViewParent parent = v.getParent();
                ViewGroup pager = contentPager;
                if (parent == pager) {
                    pager.requestApplyInsets();
                }
            }

            // handled limits host.onPageAttached to one call for the lifetime of this callbacks
            // object. It fires when the created fragment matches a page type and another fragment
            // in the manager has a class the new fragment is an instance of.
            if (host3 != null && !handled) {
                // the first page fragment of its kind has been created
                boolean instance = PageType.matches(f)
                        && Stream.of(fm.getFragments())
                        .filter(new NotFragmentPredicate(f))
                        .map(Object::getClass)
                        .anyMatch(type -> type.isInstance(f));
                if (instance) {
                    // Throws IllegalStateException if the fragment is no longer attached to a
                    // context, so the host is not notified from a detached fragment.
                    requireContext();
                    // The current page is reported as null when there is no pager or adapter or
                    // the index is outside the page list.
                    int position = contentPager == null ? -1 : contentPager.getCurrentItem();
                    PageType pageType = position >= 0 && pagerAdapter != null && position < pagerAdapter.getCount() ?
                            pagerAdapter.pages.get(position) : null;
                    host3.onPageAttached(ExpandedPlayerFragment.this, pageType);
                    handled = true;
                }
            }
        }

        @Override
        public void onFragmentViewDestroyed(FragmentManager fm, Fragment f) {
            // Removing a page view also changes how insets should be distributed, so the pager
            // asks for them again.
            if (contentPager != null && PageType.matches(f)) {
                contentPager.requestApplyInsets();
            }
        }
    };

    /**
     * Added to the page buttons in onViewCreated and removed in onDestroyView.
     */
    public final View.OnLayoutChangeListener layoutChangeListener =
            new PagerLayoutChangeListener(this);

    /**
     * True when any visible item that ShareActionPredicate does not exclude has an action provider
     * or an action view; an empty menu gives false.
     */
    public static boolean hasActionViews(Menu menu) {
        int size = menu.size();
        return IntStream.range(0, size)
                .mapToObj(index -> menu.getItem(index))
                .filter(MenuItem::isVisible)
                .filterNot(ShareActionPredicate.INSTANCE)
                .anyMatch(item -> MenuItemCompat.getActionProvider(item) != null
                        || item.getActionView() != null);
    }

    /**
     * Builds one spring per laid-out row; stiffness runs from 75 up to 250, assigned from the last
     * row backward and raised after every maxIndex rows. Example: 5 rows and maxIndex 2 give step
     * 175 / 4 = 43.75 and stiffnesses 250, 162.5, 162.5, 75, 75 for rows 0 to 4. maxIndex must not
     * be 0, since the modulo would throw ArithmeticException.
     */
    public static SpringAnimation[] createSlideAnimators(
            LinearLayoutManager linearLayoutManager, int maxIndex,
            float targetValue) {
        Range<Float> range = Range.create(75.0f, 250.0f);
        FloatAnimationFactory factory = new FloatAnimationFactory(targetValue);
        final int first = linearLayoutManager.findFirstVisibleItemPosition();
        final int last = linearLayoutManager.findLastVisibleItemPosition();
        IntStream positions;
        // With both visible positions known, the range covers them plus five following positions;
        // otherwise only the valid ones of first and last are used, in ascending order. Positions
        // without a laid-out view are dropped by withoutNulls.
        if (first != -1 && last != -1) {
            // a few extra rows below the visible ones
            positions = IntStream.range(first, last + 1 + 5);
        } else {
            positions = IntStream.of(first, last)
                    .filter(ValidPositionPredicate.INSTANCE)
                    .sorted();
        }

        SpringAnimation[] items = (SpringAnimation[]) positions
                .mapToObj(position -> linearLayoutManager.findViewByPosition(position))
                .withoutNulls()
                .mapIndexed(factory)
                .toArray(SparseIntArrayFactory.INSTANCE);

        float stiffness = range.getLower();
        // Dividing by at least 1 keeps a single-row result from dividing by zero.
        float step = (range.getUpper() - range.getLower()) /
                Math.max(1, items.length - 1);

        int index = items.length - 1;
        for (int i = 0; i < items.length; i++) {
            items[index].getSpring().setStiffness(stiffness);
            index--;
            if (index % maxIndex == 0) {
                stiffness = maxIndex * step + stiffness;
            }
        }

        return items;
    }

    /**
     * The base web URL applies only when there is no current queue item. Otherwise the item's info
     * URL wins, then a show playlist URL when both archive and episode ids are present, then a
     * live lookup when ifEqual yields an id and the host has a current entry. The live path
     * returns null because its result arrives later as ON_LIVE_SEGMENT_LOADED; any non-null result
     * is opened in a custom tab here.
     */
    public final Uri resolveWebPageUri() {
        Uri uri = Uri.parse(WFMUApplication.newWfmuUrlBuilder().build().toString());
        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        if (item != null) {
            Bundle mediaExtras = item.getDescription().getExtras();
            uri = mediaExtras.getParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL);
            if (uri == null) {
                Object archiveValue = mediaExtras.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID);
                Integer archiveId = archiveValue instanceof Integer ? (Integer) archiveValue : null;
                Object episodeValue = mediaExtras.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID);
                Integer episodeId = episodeValue instanceof Integer ? (Integer) episodeValue : null;
                if (ProviderBatchOps.hasBothIds(archiveId, episodeId)) {
                    uri = Uri.parse(ArchiveEpisodeLoader.showPlaylistBuilder(episodeId).build().toString());
                } else {
                    Integer liveShowId = ProviderBatchOps.ifEqual(archiveId, episodeId);
                    if (liveShowId != null) {
                        TransportHost host = host3;
                        if ((host == null ? null : host.currentEntry()) != null) {
                            // the page is opened once the live segment is loaded
                            LiveSegmentLoaderTask task = new LiveSegmentLoaderTask(requireContext(), cancellationSignal);
                            // The task reports back through the handler with this message code,
                            // and cancellationSignal stops it if the fragment is destroyed first.
                            task.setCallback(handler, PlayerMessage.ON_LIVE_SEGMENT_LOADED.ordinal());
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, liveShowId);
                            uri = null;
                        }
                    }
                }
            }
        }
        if (uri != null) {
            AppHelpers.openCustomTab(requireContext(), uri);
        }
        return uri;
    }

    /**
     * The title adapter is refreshed only when the entry differs by equals (a null entry counts
     * too); progress is then redrawn if the state carries a new timestamp, and the menu is rebuilt
     * every time.
     */
    public final void updatePlayerState(ScheduleLoader.Slot entry) {
        PlayerPagerAdapter2 adapter = playerPagerAdapter2;
        if (!Objects.equals(entry, adapter.playbackInfo)) {
            adapter.playbackInfo = entry;
            adapter.refreshPageContent();
        }
        PlaybackStateCompat playbackState = getPlaybackState();
        if (playbackState != null) {
            updateProgressIfChanged(playbackState);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onTransportRefresh(TransportFragment fragment) {
        // Called when the transport fragment's pager state changes; the title pager stays disabled
        // while that pager is busy.
        pagerBusy = fragment.isPagerBusy();
        refreshTitleEnabled();
    }

    /**
     * Does nothing when the value is unchanged; otherwise the toolbar menu is re-prepared, which
     * enables or disables the delete-download item, and every expanded listener is told.
     */
    public final void setSnackbarShown(boolean hidden) {
        if (expanded == hidden) {
            return;
        }

        expanded = hidden;
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        for (ExpandedStateListener expandedListener : expandedListeners) {
            expandedListener.onExpandedChanged(expanded);
        }
    }

    @Override
    public void onTimeChanged(TimePickerFragment dialog, int hourOfDay, int minute) {
        // The chosen time is built on today's date; the current minute cancels the timer, an
        // earlier time rolls over to tomorrow, and a later one is used as is. At 23:10:30, picking
        // 23:10 cancels, 23:09 schedules 23:09 tomorrow, and 23:45 schedules 23:45 today.
        ZoneId zone = ZoneId.systemDefault();
        ZonedDateTime time = LocalDate.now().atStartOfDay(zone)
                .withHour(hourOfDay)
                .plusMinutes(minute)
                .withSecond(0)
                .withNano(0);
        ZonedDateTime now = ZonedDateTime.ofInstant(Instant.now(), zone);
        Instant sleepTime;
        if (time.equals(now.withSecond(0).withNano(0))) {
            // the current minute cancels the timer
            sleepTime = null;
        } else if (time.compareTo(now) < 0) {
            sleepTime = time.plusDays(1).toInstant();
        } else {
            sleepTime = time.toInstant();
        }
        // A null Instant in this bundle is how the set-sleep-timer command expresses cancellation.
        Bundle bundle = new Bundle(1);
        bundle.putSerializable(PlaybackStates.EXTRA_SLEEP_TIME, sleepTime);
        sendCommand(PlaybackStates.COMMAND_SET_SLEEP_TIMER, bundle, null);
    }

    /**
     * Returns false when no session controller is connected; otherwise sends the given Instant
     * (null included) with the same command as onTimeChanged and returns true.
     */
    public final boolean setSleepTime(Instant sleepTime) {
        MediaControllerCompat controller = getSessionController();
        if (controller == null) {
            return false;
        }
        Bundle bundle = new Bundle(1);
        bundle.putSerializable(PlaybackStates.EXTRA_SLEEP_TIME, sleepTime);
        controller.sendCommand(PlaybackStates.COMMAND_SET_SLEEP_TIMER, bundle, null);
        return true;
    }

    /**
     * Pending updates are always removed first, so at most one is queued; a new one is scheduled
     * only while the fragment is visible, the receiver is registered and the state with its player
     * flags counts as playing. Stopping, pausing or hiding therefore ends the periodic updates on
     * the next call.
     */
    public final void scheduleProgressUpdate() {
        handler.removeMessages(PlayerMessage.UPDATE_PROGRESS_BAR.ordinal());

        boolean scheduleUpdate = visibleToUser && receiverRegistered;
        if (scheduleUpdate) {
            PlaybackStateCompat playbackState = getPlaybackState();
            int state = playbackState == null ? PlaybackStateCompat.STATE_NONE :
                playbackState.getState();
            Bundle bundle = playbackState == null ? null :
                playbackState.getExtras();

            scheduleUpdate = AppHelpers.isPlayingState(state,
                    bundle == null ? EnumSet.noneOf(PlaybackStates.Flag.class) :
                            (EnumSet) bundle.getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS));
        }
        if (scheduleUpdate) {
            // no period means no periodic update
            int updateDelay =
                    getResources().getInteger(R.integer.transport_progress_update_period);
            // A period of 0 or less in the resource turns periodic updates off; arg1 carries the
            // delay with the message.
            if (updateDelay > 0) {
                Message updateMessage = handler.obtainMessage(
                        PlayerMessage.UPDATE_PROGRESS_BAR.ordinal(),
                        /* arg1 */ updateDelay, /* arg2 */ 0);

                handler.sendMessageDelayed(updateMessage, updateDelay);
            }
        }
    }

    /**
     * The fab appears only when the current page implements PlayerPageCallbacks and reports ready;
     * its image resource comes from getPageIndex and its description from getPageTitle, and in
     * every other case it is hidden.
     */
    public final void updateFabForPage() {
        if (fab == null) {
            return;
        }

        Fragment currentFragment = getCurrentFragment();
        PlayerPageCallbacks callbacks = currentFragment instanceof PlayerPageCallbacks ?
                (PlayerPageCallbacks) currentFragment : null;
        if (callbacks != null && callbacks.isReady()) {
            fab.setImageResource(callbacks.getPageIndex());
            fab.setContentDescription(callbacks.getPageTitle());
            fab.show();
        } else {
            fab.hide();
        }
    }

    /**
     * The buttons are shown by distance from the transport page, clamped to [0, 1]: with the
     * transport page at 1, an offset of 1.5 gives 0.5 and shifts them half their width, on the
     * transport page they are shifted a full width off screen, and one page away they sit in
     * place. A negative offset counts as 0.
     */
    public final void updatePageButtonsOffset(float f) {
        if (pageButtons == null) {
            return;
        }

        final float alpha;
        if (f < 0) {
            alpha = 0;
        } else {
            alpha = Math.max(0, Math.min(1, Math.abs(transportPosition - f)));
        }
        // Hardware layers only mid-transition; at exactly 0 or 1 the buttons are static.
        pageButtons.setLayerType(alpha == 0.0f || Math.abs(alpha) == 1.0f ?
            View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);

        int translation = pageButtons.getWidth();
        // In right-to-left layouts the buttons leave toward the right, otherwise toward the left.
        float direction = layoutDirection == LayoutDirection.RTL ? 1.0f : -1.0f;
        pageButtons.setTranslationX((1.0f - alpha) * translation * direction);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The parent fragment is preferred over the activity; if neither implements
        // ExpandedPlayerHost the host stays null.
        this.host3 = Stream.of(getParentFragment(), getActivity())
            .select(ExpandedPlayerHost.class)
            .findFirst()
            .orElse(null);
    }

    /**
     * The progress bar works in whole seconds. max is the duration clamped to the int range, and
     * max 0 (no duration, or under one second) leaves the bar untouched.
     */
    public final void updateProgress(Duration positionDuration, Duration bufferedPositionDuration,
            Duration durationDuration, boolean animate) {
        long durationSeconds = (durationDuration == null ? Duration.ZERO : durationDuration).getSeconds();

        final int max = (int) Math.min(durationSeconds, Integer.MAX_VALUE);
        progressBar.setMax(max);
        if (max != 0) {
            int position;
            final int bufferedPosition;
            // This branch is taken unless the duration exceeds the int range; in that case
            // positions are scaled, so half of the duration maps to half of Integer.MAX_VALUE.
            if (durationSeconds <= max) {
                position = (int)
                        Math.min(positionDuration.getSeconds(), Integer.MAX_VALUE);
                bufferedPosition = (int)
                        Math.min(bufferedPositionDuration.getSeconds(), Integer.MAX_VALUE);
            } else {
                float ratio = max;
                float n = positionDuration.getSeconds();
                float n3 = durationSeconds;
                bufferedPosition = (int) (bufferedPositionDuration.getSeconds() / n3 * ratio);
                position = (int) (n / n3 * ratio);
            }

            if (Build.VERSION.SDK_INT >= 24) {
                progressBar.setProgress(position, animate);
            } else {
                progressBar.setProgress(position);
            }
            // The accessibility description states the completed percentage, read back from the
            // bar after the new progress is set.
            progressBar.setContentDescription(
                    getString(R.string.description_format_percent_session_complete,
                            (int) (ProgressBarUtils.getProgressFraction(progressBar) * 100.0f)));
            progressBar.setSecondaryProgress(bufferedPosition);
        }

        // fraction of the current hour
        float hoursProgress =
                (float) positionDuration.getSeconds() / TimeUnit.HOURS.toSeconds(1L) % 1.0f;

        // The hour fraction rotates the transport button: 5400 seconds gives 1.5 % 1 = 0.5, a
        // 180-degree turn.
        if (pageTransport != null) {
            pageTransport.setRotation(360.0f * hoursProgress);
        }

        Drawable logo = toolbar == null ?
                null : toolbar.getLogo();
        // Only a two-layer TransitionDrawable logo whose second layer is a RotateDrawable is
        // advanced; RotateDrawable levels run from 0 to 10000, so 0.5 becomes level 5000.
        if (logo instanceof TransitionDrawable) {
            TransitionDrawable transitionDrawable = (TransitionDrawable) logo;
            if (transitionDrawable.getNumberOfLayers() == 2) {
                Drawable drawable = transitionDrawable.getDrawable(1);
                if (drawable instanceof RotateDrawable) {
                    drawable.setLevel((int) (hoursProgress * 10000.0f));
                }
            }
        }
    }

    /**
     * Shake detection is wanted only when the controller is active, the fragment is visible, the
     * receiver is registered, the shake-to-undo preference is on and the session offers the undo
     * seek action. Nothing happens when the registration already matches; otherwise the
     * accelerometer listener is added or removed.
     */
    public final void updateShakeSensor() {
        Context context = requireContext();

        boolean controllerActive = this.controllerActive;
        boolean shakeToUndo =
                controllerActive && visibleToUser &&
                receiverRegistered && PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_transport_shake_to_undo_key), false);

        if (shakeToUndo) {
            PlaybackStateCompat playbackState = getPlaybackState();
            shakeToUndo = AppHelpers.findCustomAction(
                    playbackState == null ? Collections.emptyList() : playbackState.getCustomActions(),
                    UndoSeekCustomAction.ACTION_UNDO_SEEK) != null;
        }

        ShakeDetector detector = shakeDetector;
        Sensor sensor = detector.sensor;
        if ((sensor != null) == shakeToUndo) {
            return;
        }

        if (shakeToUndo) {
            SensorManager sensorManager = ContextCompat.getSystemService(context, SensorManager.class);
            if (sensorManager != null) {
                ShakeDetector startDetector = shakeDetector;
                if (startDetector.sensor == null) {
                    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                    startDetector.sensor = accelerometer;
                    // On a device with no accelerometer, sensor stays null, so the next call tries
                    // again.
                    if (accelerometer != null) {
                        startDetector.sensorManager = sensorManager;
                        sensorManager.registerListener(startDetector, accelerometer,
                                SensorManager.SENSOR_DELAY_NORMAL,
                                startDetector.maxReportLatencyUs, startDetector.sensorHandler);
                    }
                }
            }
        } else if (sensor != null) {
            // Unregistering also drops the manager and sensor references and any pending reset
            // runnable, so the next registration starts from a clean detector.
            detector.sensorManager.unregisterListener(detector, sensor);
            detector.sensorManager = null;
            detector.sensor = null;
            detector.handler.removeCallbacks(detector.resetRunnable);
        }
    }

    @Override
    public void onPositiveClick(MessageDialogFragment dialog) {
        // Only the storage rationale dialog is handled; its extras hold the flags set in
        // showDownloadDialog, both false, so the retry neither asks for playlist confirmation nor
        // shows the rationale again.
        String tag = dialog.getTag();
        if (DOWNLOAD_RATIONALE_TAG.equals(tag)) {
            Bundle bundle = (Bundle) dialog.getExtras();
            showDownloadDialog(bundle.getBoolean("CAN_CONFIRM_AD_HOC_PLAYLIST", false),
                    bundle.getBoolean("CAN_REQUEST_PERMISSION", false));
        }
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible) {
        // Calls before the fragment is added are ignored. Visibility feeds the title state, page
        // visibility, progress ticks and the shake sensor, and becoming visible reloads queue,
        // playback state and entry, because progress drawing is skipped while hidden.
        if (!isAdded()) {
            return;
        }
        refreshTitleEnabled();
        pagerAdapter.setUserVisible(visible);
        scheduleProgressUpdate();
        updateShakeSensor();
        if (visible) {
            getQueue();
            updateCurrentQueueId();
            PlaybackStateCompat playbackState = getPlaybackState();
            if (playbackState != null) {
                onPlaybackStateUpdated(playbackState);
            }
            TransportHost host = host3;
            updatePlayerState(host == null ? null : host.currentEntry());
        }
    }

    /**
     * Without a host, or when it reports no state, the sheet is treated as collapsed, which leaves
     * the title pager disabled.
     */
    public final void refreshTitleEnabled() {
        ExpandedPlayerHost host = host3;
        Integer sheetState = host == null ? null : host.getSheetState(this);
        updateTitleEnabled(sheetState == null ? BottomSheetBehavior.STATE_COLLAPSED : sheetState.intValue());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restored from the key written in onSaveInstanceState; the default applies on first
            // creation or when nothing was saved.
            selectedPage = (PageType) savedInstanceState.getSerializable("PREVIOUSLY_SELECTED_PAGE");
        }

        if (selectedPage == null) {
            selectedPage = DEFAULT_PAGE;
        }

        watermarkRotation = Math
                .abs(ResourcesCompat.getFloat(getResources(), R.dimen.expanded_player_rotation_watermark));

        // The menu lives in this fragment's own toolbar and is rebuilt by the overridden
        // invalidateOptionsMenu, so no menu is contributed to the activity.
        setHasOptionsMenu(false);

        shakeDetector = new ShakeDetector(this, requireContext());

        FragmentManager childFragmentManager = getChildFragmentManager();
        Context context = requireContext();

        // Both adapters share the child fragment manager and start with this fragment's current
        // visibility.
        pagerAdapter = new PlayerPagerAdapter(childFragmentManager, context, null);
        pagerAdapter.registerDataSetObserver(adapterObserver);
        boolean visible = this.visibleToUser;
        pagerAdapter.setUserVisible(visible);

        playerPagerAdapter2 = new PlayerPagerAdapter2(childFragmentManager, context, null);
        playerPagerAdapter2.setUserVisible(visible);

        // The page callbacks watch direct children only, while the dialog callbacks (second
        // argument true) also see nested children.
        childFragmentManager.registerFragmentLifecycleCallbacks(childLifecycleCallbacks, false);
        childFragmentManager.registerFragmentLifecycleCallbacks(dialogLifecycleCallbacks, true);
    }

    /**
     * Enables the title pager only when no transport pager is busy, the sheet is expanded, the
     * fragment is attached and visible, the content pager is idle, and no dialog fragment is found
     * among the activity's fragments.
     */
    public final void updateTitleEnabled(int newState) {
        if (playerPagerAdapter2 == null) {
            return;
        }

        boolean enabled;
        if (!pagerBusy && newState == BottomSheetBehavior.STATE_EXPANDED
                && getActivity() != null && visibleToUser) {
            enabled = contentPager == null
                    || contentPager.getScrollState() == ViewPager.SCROLL_STATE_IDLE;
        } else {
            enabled = false;
        }

        if (enabled) {
            // no title interaction while a dialog is showing
            enabled = AppHelpers.findFragmentOfType(
                    requireActivity().getSupportFragmentManager().getFragments(),
                    DialogFragment.class, true) == null;
        }
        playerPagerAdapter2.setUserVisible(enabled);
    }

    /**
     * Each landmark duration maps to the flag BooleanFlagMapper takes from the set-break column;
     * OverflowEntryFilter entries are removed and duplicate keys are resolved by
     * SecondArgSelector. Null landmarks give an empty map, clearing the bar's landmarks.
     */
    @Override
    public void onSegmentsLoaded(TransportFragment fragment, Map<Duration, Bundle> landmarks) {
        if (progressBar != null) {
            String setBreak = SegmentColumns.SET_BREAK.columnName();
            Map landmarkFlags = (landmarks == null ?
                    Stream.<Map.Entry<Duration, Bundle>>empty() : Stream.of(landmarks))
                    .filterNot(OverflowEntryFilter.instance)
                    .collect(Collectors.toMap(EntryKeyFunction.INSTANCE,
                            new BooleanFlagMapper(setBreak), SecondArgSelector.INSTANCE));
            progressBar.setLandmarks(landmarkFlags);
        }
    }

    @Override
    public void onEntrySelected(PlaybackPositionDialog dialog, Duration position) {
        // A history entry is loaded with exact seeking, so playback lands on the chosen position
        // rather than a nearby sync point.
        loadMediaWithOptions(position, SeekParameters.EXACT, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored for the superclass; invalidateOptionsMenu calls this right after clearing the
        // toolbar menu.
        optionsMenu = menu;

        MenuCompat.setGroupDividerEnabled(menu, true);

        inflater.inflate(R.menu.fragment_player_expanded, menu);

        // The Cast route item is kept so onPrepareOptionsMenu can hide it while no devices are
        // available.
        mediaRouteItem = CastButtonFactory.setUpMediaRouteButton(
                requireContext().getApplicationContext(), menu, R.id.action_media_route);

        // The current page may add its own items after the shared menu is inflated.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onCastStateChanged(int newState) {
        // A Cast state change rebuilds the menu so the route button's visibility follows the new
        // state.
        invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_expanded, container, false);
    }

    /**
     * Tasks are cancelled and the handler emptied before the adapters are released, so no queued
     * message or task callback reaches them afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        cancellationSignal.cancel();
        handler.removeCallbacksAndMessages(null);

        FragmentManager childFragmentManager = getChildFragmentManager();
        Stream.of(childLifecycleCallbacks, dialogLifecycleCallbacks)
                .forEach(childFragmentManager::unregisterFragmentLifecycleCallbacks);

        // release may throw InterruptedException; the detector reference is dropped either way.
        try {
            shakeDetector.release();
        } catch (InterruptedException e) {
            // ignore
        } finally {
            shakeDetector = null;
        }

        playerPagerAdapter2 = null;

        PagerAdapter adapter = this.pagerAdapter;
        adapter.unregisterDataSetObserver(adapterObserver);
        this.pagerAdapter = null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDestroyView() {
        // Listeners are detached before the view references are dropped so none of them holds the
        // old view hierarchy; the adapters survive until onDestroy.
        super.onDestroyView();

        SheetCallbackRegistry host = host3;
        if (host != null) {
            host.removeSheetCallback(bottomSheetCallback);
        }

        slideTransitions.clear();

        toolbar.setOnTouchListener(null);
        toolbar.setOnMenuItemClickListener(null);
        toolbar.setNavigationOnClickListener(null);
        toolbar = null;

        gestureDetector = null;

        mediaRouteItem = null;

        decorContent = null;

        pageIndicator = null;
        progressBar = null;
        watermark = null;

        // Every page type has a button inside pageButtons, looked up by ImageButtonLookup to clear
        // the click listeners set in onViewCreated.
        Iterator<ImageButton> pageButtonIterator = Stream.of(PageType.values())
                .map(new ImageButtonLookup(this))
                .iterator();
        while (pageButtonIterator.hasNext()) {
            pageButtonIterator.next().setOnClickListener(null);
        }
        pageButtons.removeOnLayoutChangeListener(layoutChangeListener);
        pageButtons = null;

        pageTransport = null;

        fab.setOnClickListener(null);
        fab = null;

        titlePager.removeOnPageChangeListener(titlePageListener);
        titlePager = null;

        contentPager.removeOnPageChangeListener(contentPageListener);
        contentPager = null;

        systemWindowInsetBottom.setOnApplyWindowInsetsListener(null);
        systemWindowInsetBottom = null;

        coordinator = null;

        // getView still returns the root view during onDestroyView, so the insets listener set in
        // onViewCreated can be removed here.
        getView().setOnApplyWindowInsetsListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.host3 = null;
    }

    /**
     * Delegates to resolveWebPageUri, which also opens the page whenever it resolves a URI.
     */
    @Override
    public Uri resolveUri(ExpandedPlayerCommentsFragment fragment) {
        return resolveWebPageUri();
    }

    /**
     * The web URI is the info URL from the current item's extras (null when absent); afterwards
     * the visible page may add its own content.
     */
    @Override
    public void onProvideAssistContent(AssistContent content) {
        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        Bundle bundle = null;
        MediaDescriptionCompat mediaDescription = item == null ?
                null : item.getDescription();
        if (mediaDescription != null) {
            bundle = mediaDescription.getExtras();
        }
        if (bundle != null) {
            content.setWebUri((Uri) bundle.getParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL));
        }

        ViewPager pager = contentPager;
        if (pager != null && pagerAdapter != null) {
            int currentItem = pager.getCurrentItem();
            if (currentItem >= 0 && currentItem < pagerAdapter.getCount()) {
                Fragment fragment = pagerAdapter.getFragment(currentItem);
                if (fragment instanceof FragmentCallbacks) {
                    ((FragmentCallbacks) fragment).onProvideAssistContent(content);
                }
            }
        }
    }

    /**
     * A connection change reloads queue, queue id, playback state and entry; for the first
     * ConnectionState constant with a known state, progress is redrawn even if its timestamp did
     * not change.
     */
    @Override
    public void updatePlayerType(PlaybackController.ConnectionState connectionState) {
        super.updatePlayerType(connectionState);

        getQueue();
        updateCurrentQueueId();

        PlaybackStateCompat playbackState = getPlaybackState();
        if (playbackState != null) {
            onPlaybackStateUpdated(playbackState);
        }

        TransportHost host = host3;
        updatePlayerState(host == null ? null : host.currentEntry());

        if (connectionState.ordinal() == 0 && playbackState != null) {
            updateProgressFromState(playbackState);
        }
    }

    @Override
    public void updateCurrentQueueId() {
        // Resets the expanded flag, then rebuilds both adapters' page lists from every PageType in
        // enum order and updates transportPosition and the indicator count to match.
        super.updateCurrentQueueId();
        setSnackbarShown(false);

        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        MediaDescriptionCompat mediaDescription = item == null ?
                null : item.getDescription();
        Bundle bundle = mediaDescription == null ?
                null : mediaDescription.getExtras();

        final List<PageType> pages = Stream
            .of(EnumSet.allOf(PageType.class))
            .sorted()
            .collect(Collectors.toList());

        transportPosition = pages.indexOf(PageType.TRANSPORT);

        if (pageIndicator != null) {
            pageIndicator.setCount(pages.size());
        }

        PlayerPagerAdapter2 titleAdapter = this.playerPagerAdapter2;
        titleAdapter.pages = Stream.ofNullable(pages)
                .sorted()
                .collect(Collectors.toList());
        titleAdapter.notifyDataSetChanged();

        PlayerPagerAdapter contentAdapter = this.pagerAdapter;
        contentAdapter.pages = Stream.ofNullable(pages)
                .sorted()
                .collect(Collectors.toList());
        contentAdapter.notifyDataSetChanged();

        if (contentPager != null) {
            // Adapters are attached lazily, the first time this runs after the views exist; a
            // fresh adapter opens on INITIAL_CONTENT_PAGE or DEFAULT_PAGE, a restored one keeps
            // its own position.
            if (contentPager.getAdapter() != pagerAdapter) {
                contentPager.setAdapter(pagerAdapter);
                if (!this.pagerAdapter.restored) {
                    PageType initialContentPage = (PageType)
                            getArguments().getSerializable("INITIAL_CONTENT_PAGE");
                    int selected = pages.indexOf(initialContentPage == null ?
                            DEFAULT_PAGE : initialContentPage);
                    if (selected != -1) {
                        contentPager.setCurrentItem(selected, false);
                    }
                }
            }
        }

        PlayerPagerAdapter2 mediaAdapter = this.playerPagerAdapter2;
        // Compared by reference, so any new description object refreshes the title pages even if
        // its contents are equal.
        if (mediaDescription != mediaAdapter.mediaDescription) {
            mediaAdapter.mediaDescription = mediaDescription;
            mediaAdapter.refreshPageContent();
        }

        if (titlePager != null) {
            if (titlePager.getAdapter() != playerPagerAdapter2) {
                titlePager.setAdapter(playerPagerAdapter2);
                if (!playerPagerAdapter2.restored) {
                    // The title pager starts on the content pager's current item so the two show
                    // the same page.
                    titlePager.setCurrentItem(contentPager.getCurrentItem(), false);
                }
            }
        }

        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }

        // The watermark is visible only for an archive episode, meaning both archive and episode
        // ids are Integers.
        if (watermark != null) {
            Object archiveValue;
            Integer archiveId = bundle != null
                    && (archiveValue = bundle.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID)) instanceof Integer ?
                    (Integer) archiveValue : null;
            Integer episodeId = null;
            if (bundle != null) {
                Object episodeValue = bundle.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID);
                if (episodeValue instanceof Integer) {
                    episodeId = (Integer) episodeValue;
                }
            }
            boolean forArchive = ProviderBatchOps.hasBothIds(archiveId, episodeId);
            watermark.setVisibility(forArchive ?
                    View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, so Cast state changes are only received while resumed.
        CastContext playServicesInstance =
                AppHelpers.getRemoteContextIfAvailable(requireContext());
        if (playServicesInstance != null) {
            playServicesInstance.removeCastStateListener(this);
        }
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat playbackState) {
        // After the superclass stores the state, the sleep flag, progress schedule, progress bar,
        // shake sensor and menu are all derived from it.
        super.onPlaybackStateUpdated(playbackState);

        Bundle extras = playbackState.getExtras();
        boolean sleepTimerSet = extras != null
                && extras.containsKey(PlaybackStates.EXTRA_SLEEP_TIMER_END);
        if (sleepTimerActive != sleepTimerSet) {
            sleepTimerActive = sleepTimerSet;
            invalidateOptionsMenu();
        }

        scheduleProgressUpdate();

        long actions = playbackState.getActions();
        // Seeking through the bar is enabled only when the controller is active and play or pause
        // is among the actions.
        progressBar.setEnabled(controllerActive && 0L != (actions
                & (PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY)));

        updateShakeSensor();
        // Prepared first so the current menu reflects the new state, then fully rebuilt below
        // after the progress redraw.
        onPrepareOptionsMenu(toolbar.getMenu());
        updateProgressIfChanged(playbackState);
        invalidateOptionsMenu();
    }

    /**
     * Enables or hides each item from the current actions, custom actions and queue item extras;
     * it runs on every rebuild and whenever only enabled states need refreshing.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        CastContext playServicesInstance = AppHelpers.getRemoteContextIfAvailable(requireContext());
        if (playServicesInstance != null) {
            boolean showCast = playServicesInstance.getCastState() !=
                    CastState.NO_DEVICES_AVAILABLE;
            if (mediaRouteItem != null) {
                mediaRouteItem.setVisible(showCast);
            }
        }

        PlaybackStateCompat playbackState = getPlaybackState();

        long actions = playbackState == null ? 0L :
            playbackState.getActions();

        List<PlaybackStateCompat.CustomAction> customActions = playbackState == null ?
                Collections.emptyList() : playbackState.getCustomActions();

        // undo seek
        boolean canUndoSeek =
            AppHelpers.findCustomAction(customActions, UndoSeekCustomAction.ACTION_UNDO_SEEK) != null;

        menu.findItem(R.id.undo).setEnabled(canUndoSeek);

        boolean actionStop =
            0L != (actions & PlaybackStateCompat.ACTION_STOP);
        menu.findItem(R.id.stop)
            .setVisible(actionStop);

        // segment actions

        menu.findItem(R.id.skip_to_previous_segment)
            .setEnabled(AppHelpers.findCustomAction(customActions,
                    SkipToPreviousSegmentCustomAction.ACTION_SKIP_TO_PREVIOUS_SEGMENT) != null);

        menu.findItem(R.id.skip_to_next_segment)
            .setEnabled(AppHelpers.findCustomAction(customActions,
                    SkipToNextSegmentCustomAction.ACTION_SKIP_TO_NEXT_SEGMENT) != null);

        menu.findItem(R.id.restart_segment)
            .setEnabled(AppHelpers.findCustomAction(customActions,
                    SkipToSegmentCustomAction.ACTION_SKIP_TO_SEGMENT) != null);

        // playlist actions

        boolean actionSeek =
            0L != (actions & PlaybackStateCompat.ACTION_SEEK_TO);
        menu.findItem(R.id.restart_playlist_entry)
            .setEnabled(actionSeek);

        boolean actionPrev =
            0L != (actions & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        menu.findItem(R.id.skip_to_previous_playlist_entry)
            .setEnabled(actionPrev);

        boolean actionNext =
            0L != (actions & PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        menu.findItem(R.id.skip_to_next_playlist_entry)
            .setEnabled(actionNext);

        // share

        MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();
        MediaDescriptionCompat mediaDescription =
            queueItem == null ?
                null : queueItem.getDescription();
        Bundle mediaExtras = mediaDescription == null ?
            null : mediaDescription.getExtras();

        MenuItem shareItem = menu.findItem(R.id.share);

        ShareActionProvider shareActionProvider =
            (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        PageType transport = PageType.TRANSPORT;
        // The share text is the transport page title plus subtitles, empty parts dropped, joined
        // by newlines: title "A" with subtitles "" and "B" becomes "A\nB".
        String pageTitles = TextUtils.join("\n", (List) Stream.concat(
                Stream.ofNullable(playerPagerAdapter2.getTitle(transport)),
                Stream.of(playerPagerAdapter2.getSubtitles(transport)))
            .filterNot(TextUtils::isEmpty)
            .collect(Collectors.toList()));

        if (!TextUtils.isEmpty(pageTitles)) {
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, pageTitles);
        }

        // A local file, when the item has one, is attached through the FileProvider with read
        // permission, and its extension sets the MIME type (audio/mpeg when unknown). A malformed
        // URI or a file the provider does not cover leaves only the text.
        if (mediaDescription != null) {
            Uri plainUri = mediaDescription
                .getExtras().getParcelable(MediaSessionCallback.DESCRIPTION_LOCAL_URI);
            if (plainUri != null) {
                URI localUri = null;
                try {
                    localUri = new URI(plainUri.toString());
                } catch (URISyntaxException e1) {
                }

                if (localUri != null) {
                    File file = new File(localUri);
                    Uri fileUri = null;
                    try {
                        fileUri = FileProvider.getUriForFile(requireContext(),
                                "com.einzelcode.woofmoo.fileprovider", file);
                    } catch (IllegalArgumentException e1) {
                    }

                    if (fileUri != null) {
                        sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        String mimeType;
                        String fileExtension =
                            MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
                        if (TextUtils.isEmpty(fileExtension)) {
                            mimeType = null;
                        } else {
                            mimeType =
                                MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(fileExtension);
                        }

                        sendIntent.setType(TextUtils.isEmpty(mimeType) ? "audio/mpeg" : mimeType);
                    }
                }
            }
        }

        // The intent is set even when it carries no text and no file, in which case it has no
        // type.
        shareItem
            .setEnabled(true);
        shareActionProvider
            .setShareIntent(sendIntent);

        // open external web page

        Object archiveValue;
        // These checks match the branches of resolveWebPageUri, so the item is enabled exactly
        // when that method has something to open or load.
        Integer archiveId = mediaExtras != null
                && (archiveValue = mediaExtras.get(MediaSessionCallback.DESCRIPTION_ARCHIVE_ID)) instanceof Integer ?
                (Integer) archiveValue : null;
        Object episodeValue;
        Integer episodeId = mediaExtras != null
                && (episodeValue = mediaExtras.get(MediaSessionCallback.DESCRIPTION_EPISODE_ID)) instanceof Integer ?
                (Integer) episodeValue : null;

        boolean isArchiveEpisodeSelected =
            ProviderBatchOps.hasBothIds(archiveId, episodeId);

        TransportHost host;
        final boolean liveEntryAvailable = ProviderBatchOps.hasOnlyFirstId(archiveId, episodeId)
                && (host = host3) != null && host.currentEntry() != null;

        boolean hasInfoUrl = mediaExtras != null &&
            mediaExtras.getParcelable(MediaSessionCallback.DESCRIPTION_INFO_URL) != null;

        menu
            .findItem(R.id.open_web_page)
            .setEnabled(hasInfoUrl || isArchiveEpisodeSelected || liveEntryAvailable);

        // archive episode options

        menu.setGroupVisible(R.id.group_archive_episode, isArchiveEpisodeSelected);

        // The download status from the extras picks one item: 0 shows enqueue, 1 shows cancel, 2
        // shows delete, which is also disabled while expanded is true.
        if (isArchiveEpisodeSelected) {
            final long downloadStatus =
                mediaExtras.getLong("android.media.extra.DOWNLOAD_STATUS", 0L);

            menu.findItem(R.id.enqueue_download)
                .setVisible(downloadStatus == 0L);

            menu.findItem(R.id.cancel_download)
                .setVisible(downloadStatus == 1L);

            MenuItem deleteItem = menu.findItem(R.id.delete_download);
            deleteItem.setVisible(downloadStatus == 2L);
            deleteItem.setEnabled(downloadStatus == 2L && !expanded);
        }

        // sleep timer

        boolean idle = playbackState == null ||
                PlaybackStates.isStopped(playbackState.getState());

        // Sleep options require a session player that is not stopped; the titles switch to the
        // "more" wording and the cancel group appears only while a timer is active.
        boolean hasPlayService = playerType == PlaybackController.PlayerType.SESSION && !idle;
        MenuItem sleepItem = menu.findItem(R.id.submenu_sleep);
        sleepItem.setEnabled(hasPlayService);

        if (hasPlayService) {
            menu.findItem(R.id.sleep_5m)
                .setTitle(sleepTimerActive ? R.string.action_sleep_more_5m : R.string.action_sleep_in_5m);

            menu.findItem(R.id.sleep_10m)
                .setTitle(sleepTimerActive ? R.string.action_sleep_more_10m : R.string.action_sleep_in_10m);

            menu.findItem(R.id.sleep_30m)
                .setTitle(sleepTimerActive ? R.string.action_sleep_more_30m : R.string.action_sleep_in_30m);

            sleepItem
                .getSubMenu()
                .setGroupVisible(R.id.group_player_expanded_sleep_cancel, sleepTimerActive);
        }

        int currentItemIndex = contentPager.getCurrentItem();
        if (currentItemIndex >= 0 && currentItemIndex < pagerAdapter.getCount()) {
            // The menu item whose id matches the current page's idRes, the same id as that page's
            // button, is checked.
            MenuItem pageItem = menu.findItem(pagerAdapter.pages.get(currentItemIndex).idRes);
            if (pageItem != null) {
                pageItem.setChecked(true);
            }
        }

        // The current page gets the last word, so it can override anything set above.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onPrepareOptionsMenu(menu);
        }
    }

    @Override
    public void onConfirm(ConfirmDownloadDialogFragment dialog) {
        // Keys missing from the dialog's extras default to false, so confirmation and the
        // rationale are both skipped on this pass.
        Bundle bundle = (Bundle) dialog.getExtras();
        showDownloadDialog(
                bundle.getBoolean("CAN_CONFIRM_AD_HOC_PLAYLIST", false),
                bundle.getBoolean("CAN_REQUEST_PERMISSION", false));
    }

    @Override
    public void onResume() {
        // Registers for Cast state changes and rebuilds the menu so the route item matches the
        // current state right away.
        super.onResume();

        CastContext playServicesInstance =
                AppHelpers.getRemoteContextIfAvailable(requireContext());
        if (playServicesInstance != null) {
            playServicesInstance.addCastStateListener(this);
            playServicesInstance.getCastState();
            invalidateOptionsMenu();
        }
    }

    /**
     * Plain bottom sheet callbacks and expanded listeners live in separate lists; any other type
     * throws IllegalArgumentException.
     */
    @Override
    public boolean removeSheetCallback(Object callback) {
        if (callback instanceof BottomSheetBehavior.BottomSheetCallback) {
            return bottomSheetCallbacks
                    .remove(callback);
        }
        if (!(callback instanceof ExpandedStateListener)) {
            throw new IllegalArgumentException();
        }
        return expandedListeners
                .remove(callback);
    }

    /**
     * True only for the exact fragment instance the content adapter holds as its primary item.
     */
    @Override
    public boolean isPrimaryPage(Fragment fragment) {
        PlayerPagerAdapter adapter = this.pagerAdapter;
        return adapter != null && adapter.primaryItem == fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the key that onCreate reads back.
        PageType page = this.selectedPage;
        if (page != null) {
            outState.putSerializable("PREVIOUSLY_SELECTED_PAGE", page);
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        // Saving is handed to FragmentCallbacksKt.dispatchCreate with the same bundle.
        FragmentCallbacksKt.dispatchCreate(this, outState);
    }

    @Override
    public void onNegativeClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNegative(this, dialog);
    }

    @Override
    public void onNeutralClick(MessageDialogFragment dialog) {
        DialogCallbacks.notifyNeutral(this, dialog);
    }

    @Override
    public void onTransportChanged(TransportHost player) {
        // The TransportHost passed here must be a PlayerFragment, or the cast throws
        // ClassCastException.
        updatePlayerState(((PlayerFragment) player).currentEntry());
    }

    @Override
    public void onStart() {
        // After super.onStart the progress ticks and shake sensor are re-evaluated and the host
        // starts sending transport changes; onStop reverses each step.
        super.onStart();

        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(this);

        scheduleProgressUpdate();
        updateShakeSensor();

        TransportHost host = host3;
        if (host != null) {
            host.addListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(this);

        // The same checks run after super.onStop so ticks and the sensor are dropped once their
        // conditions no longer hold.
        scheduleProgressUpdate();
        updateShakeSensor();

        TransportHost host = host3;
        if (host != null) {
            host.removeListener(this);
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        // Without a view there is no toolbar menu; otherwise it is cleared and built and prepared
        // anew, so earlier item states never carry over.
        if (toolbar == null) {
            return;
        }

        Menu menu = toolbar.getMenu();
        menu.clear();

        onCreateOptionsMenu(menu, requireActivity().getMenuInflater());

        onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStateChanged(ExpandedPlayerCommentsFragment fragment) {
        // A change in the comments page can alter its ready state, so the fab is re-evaluated.
        updateFabForPage();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireViewById throws if the layout lacks any of these ids, so every later use may
        // assume the views exist.
        coordinator = ViewCompat.requireViewById(view, R.id.coordinator);
        watermark = ViewCompat.requireViewById(view, R.id.watermark);
        contentPager = ViewCompat.requireViewById(view, R.id.pager_content);
        progressBar = ViewCompat.requireViewById(view, R.id.progress_bar);
        pageIndicator = ViewCompat.requireViewById(view, R.id.page_indicator);
        fab = ViewCompat.requireViewById(view, R.id.fab);
        pageButtons = ViewCompat.requireViewById(view, R.id.page_buttons);
        pageTransport = ViewCompat.requireViewById(view, R.id.page_transport);
        systemWindowInsetBottom = ViewCompat.requireViewById(view, R.id.system_window_inset_bottom);

        decorContent = ViewCompat.requireViewById(view, R.id.decor_content);
        titlePager = ViewCompat.requireViewById(decorContent, R.id.pager_title);
        toolbar = ViewCompat.requireViewById(decorContent, R.id.toolbar);

        final Context context = requireContext();
        Configuration configuration = getResources().getConfiguration();
        this.layoutDirection = configuration.getLayoutDirection();

        // The root and the bottom spacer get their own insets listeners; onDestroyView removes
        // both.
        view.setOnApplyWindowInsetsListener(InsetsListener.instance);
        systemWindowInsetBottom
            .setOnApplyWindowInsetsListener(
                new SpaceInsetsListener(false));

        gestureDetector = new GestureDetectorCompat(requireContext(), gestureListener);
        gestureDetector.setIsLongpressEnabled(false);
        toolbar.setOnTouchListener(new PlayerTouchListener(this));

        fab.setOnClickListener(new FabClickListener(this));

        // From here on, sheet events drive the decor fade and the title state.
        SheetCallbackRegistry host = this.host3;
        if (host != null) {
            host.addSheetCallback(bottomSheetCallback);
        }

        pageIndicator.setViewPager(contentPager);
        // Page buttons are shown only in landscape orientation.
        pageButtons.setVisibility(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ?
                View.VISIBLE : View.GONE);
        pageButtons.addOnLayoutChangeListener(layoutChangeListener);

        toolbar.setNavigationOnClickListener(new PlayerButtonListener(this));
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener(this));

        {
            // decor_content is looked up inside the content pager, so it must be a child of it;
            // marking it isDecor makes the ViewPager lay it out as fixed decoration rather than as
            // a page.
            View decorView = ViewCompat.requireViewById(contentPager, R.id.decor_content);
            ViewPager.LayoutParams decorParams = (ViewPager.LayoutParams) decorView.getLayoutParams();
            int gravity = decorParams.gravity;
            decorParams.isDecor = true;
            decorView.setLayoutParams(decorParams);
        }

        titlePager.setScrollInterpolator(Interpolators.FAST_OUT_SLOW_IN);
        titlePager.addOnPageChangeListener(titlePageListener);

        {
            // The title pager may or may not contain a decor title; when present it is also fixed
            // as decoration.
            View decorTitle = titlePager.findViewById(R.id.decor_title);
            if (decorTitle != null) {
                ViewPager.LayoutParams decorParams = (ViewPager.LayoutParams) decorTitle.getLayoutParams();
                decorParams.isDecor = true;
                decorTitle.setLayoutParams(decorParams);
            }
        }

        // Two pages on each side stay alive, so pages next to the current one keep their state
        // while swiping.
        contentPager.setOffscreenPageLimit(2);
        contentPager.addOnPageChangeListener(contentPageListener);

        watermark.setText(R.string.watermark_archived);
        progressBar.setLandmarksDrawable(AppHelpers.getDialDrawable(context,
            R.drawable.ll_shadowed__landmarks_progress_3dp));

        // Every PageType has a button in pageButtons; types without an icon keep the layout's
        // image and description.
        for (PageType type : PageType.values()) {
            ImageButton button = ViewCompat.requireViewById(pageButtons, type.idRes);
            button.setOnClickListener(new TabClickListener(this));

            int iconRes = type.iconRes;
            if (iconRes != 0) {
                button.setImageResource(iconRes);

                int contentDescriptionResId = type.descriptionRes;
                button.setContentDescription(
                        contentDescriptionResId == 0 ? null :
                                getText(contentDescriptionResId));
            }
        }

        // Builds the toolbar menu once the views exist; before that invalidateOptionsMenu returns
        // early.
        invalidateOptionsMenu();
    }

    @Override
    public void onMove(ConfirmDownloadDialogFragment dialog) {
        // Throws UnsupportedOperationException whenever invoked.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onPositionChanged(TransportFragment fragment, Duration position) {
        PlaybackStateCompat playbackState = getPlaybackState();
        if (playbackState != null) {
            // The marker value used here maps to no duration, which leaves the progress bar's
            // scale untouched in updateProgress; the redraw is not animated.
            long durationMillis = playbackState.getExtras().getLong(PlaybackStates.EXTRA_DURATION);
            Duration duration = durationMillis == -9223372036854775807L ?
                    null : Duration.ofMillis(durationMillis);
            updateProgress(position, Duration.ofMillis(playbackState.getBufferedPosition()), duration, false);
        }
    }

    @Override
    public void setControllerActive(boolean active) {
        // The shake sensor depends on this flag, so it is re-evaluated immediately.
        this.controllerActive = active;
        updateShakeSensor();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final SettingsFragment.PreferenceKey preferenceKey =
                SettingsFragment.PreferenceKey.findByKey(requireContext(), key);
        if (preferenceKey == null) {
            return;
        }

        if (preferenceKey.ordinal() == 0) {
            updateShakeSensor();
        }
    }

    @Override
    public boolean canExpandTransport(TransportFragment fragment) {
        // Always shows the navigation history and reports the expansion as handled.
        showNavigationHistory();
        return true;
    }

    @Override
    public boolean isDownloadSucceeded() {
        // Reports the expanded flag as set by setSnackbarShown.
        return expanded;
    }

    /**
     * Returns a task only when a download was actually started; each earlier exit returns null.
     */
    public final DownloadHelper.EnqueueDownloadsTask showDownloadDialog(
            boolean canConfirmPlaylist, boolean canRequestPermission) {
        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
        if (item == null) {
            return null;
        }

        MediaDescriptionCompat mediaDescription = item.getDescription();
        long episodeId = ContentUris.parseId(mediaDescription.getMediaUri());
        int episodeIdSign = Long.compare(episodeId, -1L);

        final Bundle mediaExtras = mediaDescription.getExtras();
        // Any status other than 0, including a missing key, which defaults to -1, stops here.
        if (mediaExtras.getLong("android.media.extra.DOWNLOAD_STATUS", -1L) != 0L) {
            return null;
        }

        long playlistId = mediaExtras.getLong(MediaSessionCallback.PLAYLIST_ID);

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        String[] tags = new String[] {"FRAGMENT_DIALOG", DOWNLOAD_RATIONALE_TAG};
        // Existing dialogs under either tag are removed in the same transaction that shows the
        // next one, so only one is open.
        Stream.of(tags)
                .map(tag -> fragmentManager.findFragmentByTag(tag))
                .withoutNulls()
                .forEach(transaction::remove);

        // An item without a playlist id first asks for confirmation when allowed; onConfirm then
        // calls back here.
        if (canConfirmPlaylist && playlistId == 0L) {
            Bundle bundle = new Bundle(2);
            bundle.putBoolean("CAN_CONFIRM_AD_HOC_PLAYLIST", false);
            bundle.putBoolean("CAN_REQUEST_PERMISSION", canRequestPermission);
            ConfirmDownloadDialogFragment.newInstance(1, false, mediaExtras)
                    .show(transaction, "FRAGMENT_DIALOG");
            return null;
        }

        Context context = requireContext();
        FragmentActivity activity = requireActivity();

        // The rationale is shown only when permission may be requested, is not held, and the
        // platform says a rationale should be shown; its positive button re-enters with both flags
        // false.
        if (canRequestPermission && !DownloadHelper.EnqueueDownloadsTask.hasStoragePermissions(context)
                && DownloadHelper.EnqueueDownloadsTask.shouldShowRationale(activity)) {
            Bundle rationaleBundle = new Bundle(2);
            rationaleBundle.putBoolean("CAN_CONFIRM_AD_HOC_PLAYLIST", false);
            // no second permission request from the rationale
            rationaleBundle.putBoolean("CAN_REQUEST_PERMISSION", false);
            DownloadHelper.EnqueueDownloadsTask.showRationaleDialog(context, transaction,
                    DOWNLOAD_RATIONALE_TAG, rationaleBundle);
            return null;
        }

        // The enqueue result reaches the handler as ON_POST_ENQUEUE_DOWNLOADS, and
        // cancellationSignal stops it on destroy.
        DownloadHelper.EnqueueDownloadsTask task = new DownloadHelper.EnqueueDownloadsTask(context,
            this.cancellationSignal);
        task.notificationVisibility = 0;
        task.setCallback(this.handler, PlayerMessage.ON_POST_ENQUEUE_DOWNLOADS.ordinal());
        return task.enqueueWithPermission(activity, episodeId);
    }

    /**
     * Null when there is no pager or adapter, or when the current index is outside the page list.
     */
    public final Fragment getCurrentFragment() {
        ViewPager pager = contentPager;
        Fragment fragment = null;

        if (pager != null && pagerAdapter != null) {
            int position = pager.getCurrentItem();
            if (position >= 0 && position < pagerAdapter.getCount()) {
                fragment = pagerAdapter.getFragment(position);
            }
        }
        return fragment;
    }

    @Override
    public void onTransportDetached(TransportFragment fragment) {
        // The sleep timer dialog opens only while playback is not stopped.
        PlaybackStateCompat playbackState = getPlaybackState();
        if (playbackState == null ||
                PlaybackStates.isStopped(playbackState.getState())) {
            return;
        }
        showSleepTimerDialog();
    }

    @Override
    public void onTransportAction(TransportFragment fragment, PageType page) {
        // A page missing from the adapter's list is ignored; otherwise the pager scrolls to it
        // smoothly.
        if (contentPager != null) {
            PlayerPagerAdapter adapter = this.pagerAdapter;
            if (adapter != null) {
                int position = adapter.pages.indexOf(page);
                if (position != -1) {
                    contentPager.setCurrentItem(position, true);
                }
            }
        }
    }

    @Override
    public boolean addSheetCallback(Object callback) {
        // addIfAbsent prevents double registration and returns false when the callback is already
        // present; any other type throws IllegalArgumentException.
        if (callback instanceof BottomSheetBehavior.BottomSheetCallback) {
            return bottomSheetCallbacks
                    .addIfAbsent((BottomSheetBehavior.BottomSheetCallback) callback);
        }
        if (!(callback instanceof ExpandedStateListener)) {
            throw new IllegalArgumentException();
        }
        return expandedListeners
                .addIfAbsent((ExpandedStateListener) callback);
    }

    public final void showNavigationHistory() {
        // Nothing is requested while a dialog already occupies the shared FRAGMENT_DIALOG tag.
        if (getChildFragmentManager().findFragmentByTag("FRAGMENT_DIALOG") != null) {
            return;
        }

        MediaControllerCompat controller = getSessionController();
        if (controller == null) {
            return;
        }

        // The seek history arrives asynchronously through this receiver on the handler; visibility
        // and the dialog tag are checked again, because either may have changed in the meantime.
        controller.sendCommand(MediaSessionCallback.COMMAND_GET_SEEK_HISTORY, null, new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                if (visibleToUser && receiverRegistered) {
                    MediaSessionCallback.SeekHistoryEntry[] seekHistoryEntries =
                            (MediaSessionCallback.SeekHistoryEntry[])
                                    resultData.getParcelableArray(MediaSessionCallback.SEEK_HISTORY_ENTRIES);

                    FragmentManager fragmentManager = getChildFragmentManager();
                    Duration duration = null;
                    if (seekHistoryEntries.length != 0
                            && fragmentManager.findFragmentByTag("FRAGMENT_DIALOG") == null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        MediaSessionCompat.QueueItem item = getCurrentQueueItem();
                        // Segments without a position are filtered out before MetadataMapper pairs
                        // them with the history entries.
                        List segments = item == null ?
                                Collections.emptyList() : Stream
                                .of(item.getDescription().getExtras()
                                        .getParcelableArrayList(MediaSessionCallback.SEGMENTS))
                                .filter(HasPositionPredicate.INSTANCE)
                                .collect(Collectors.toList());

                        PlaybackPositionDialog.Entry[] entries = Stream.of(seekHistoryEntries)
                                .map(new MetadataMapper(segments))
                                .toArray(PlaybackPositionDialog.Entry[]::new);

                        PlaybackStateCompat playbackState = getPlaybackState();
                        Bundle extras = playbackState == null ?
                                null : playbackState.getExtras();
                        // getLong returns 0 for a missing key, so only missing extras give null,
                        // and the marker value means no duration.
                        Long durationMillis = extras == null ?
                                null : extras.getLong(PlaybackStates.EXTRA_DURATION);

                        if (durationMillis != null && durationMillis.longValue() != -9223372036854775807L) {
                            duration = Duration.ofMillis(durationMillis);
                        }

                        CharSequence title = getText(R.string.title_navigation_history);
                        // TITLE and DURATION are added only when available; the dialog is then
                        // shown under the shared FRAGMENT_DIALOG tag.
                        Bundle arguments = new Bundle(3);
                        arguments.putParcelableArray("ENTRIES", entries);
                        if (title != null) {
                            arguments.putCharSequence("TITLE", title);
                        }
                        if (duration != null) {
                            arguments.putLong("DURATION", duration.toMillis());
                        }
                        PlaybackPositionDialog dialog = new PlaybackPositionDialog();
                        dialog.setArguments(arguments);
                        dialog.show(transaction, "FRAGMENT_DIALOG");
                    }
                }
            }
        });
    }

    /**
     * Draws progress only while visible with the receiver registered, animating only the first
     * draw after lastPositionUpdateTime was 0.
     */
    public final void updateProgressFromState(PlaybackStateCompat state) {
        if (visibleToUser && receiverRegistered) {
            final boolean animate = lastPositionUpdateTime == 0L;

            int playbackState = state.getState();
            long actions = state.getActions();

            Duration positionDuration, bufferedPositionDuration, durationDuration;
            // With no state and no seeking, the bar shows 0 of 1 second, that is empty.
            if (playbackState == PlaybackStateCompat.STATE_NONE
                    && 0L == (actions & PlaybackStateCompat.ACTION_SEEK_TO)) {
                positionDuration = Duration.ZERO;
                durationDuration = Duration.ofSeconds(1L);
                bufferedPositionDuration = positionDuration;
            } else {
                positionDuration = Duration.ofMillis(state.getPosition());
                bufferedPositionDuration = Duration.ofMillis(state.getBufferedPosition());

                TransportHost host = host3;
                ScheduleLoader.Slot entry = host != null ? host.currentEntry() : null;
                if (entry == null) {
                    Bundle extras = state.getExtras();
                    long durationMillis = extras == null ? -9223372036854775807L :
                            extras.getLong(PlaybackStates.EXTRA_DURATION, -9223372036854775807L);
                    durationDuration = durationMillis != -9223372036854775807L ?
                            Duration.ofMillis(durationMillis) : null;
                } else {
                    // With a schedule entry, the bar spans the entry's time range and positions
                    // are shifted by the host's current range: a 2-hour entry with a 1-hour offset
                    // shows position 1:30 as 0:30 of 2:00.
                    durationDuration =
                            Duration.between(entry.timeRange.getLower(), entry.timeRange.getUpper());

                    // positions relative to the start of the current entry
                    Duration offset = host3.getCurrentRange();
                    if (!offset.isZero()) {
                        positionDuration = positionDuration.minus(offset);
                        bufferedPositionDuration = bufferedPositionDuration.minus(offset);
                    }
                }
                // Positions before the entry's start are clamped to zero.
                if (positionDuration.compareTo(Duration.ZERO) < 0) {
                    positionDuration = Duration.ZERO;
                }
                if (bufferedPositionDuration.compareTo(Duration.ZERO) < 0) {
                    bufferedPositionDuration = Duration.ZERO;
                }
            }

            updateProgress(positionDuration, bufferedPositionDuration, durationDuration,
                    animate);

            // Remembered so updateProgressIfChanged can skip a repeated state and the next draw
            // does not animate.
            lastPositionUpdateTime = state.getLastPositionUpdateTime();
        }
    }

    public final void updateProgressIfChanged(PlaybackStateCompat state) {
        if (visibleToUser && receiverRegistered) {
            long updateTime = state.getLastPositionUpdateTime();
            // A zero timestamp or the one already drawn is skipped, so re-delivering the same
            // state does not redraw the bar.
            if (updateTime != 0L && lastPositionUpdateTime != updateTime) {
                updateProgressFromState(state);
                long previousUpdateTime = lastPositionUpdateTime;
                int order = Long.compare(previousUpdateTime, updateTime);
            }
        }
    }

    /**
     * The picker starts at the timer's end time while the timer lies in the future, otherwise at
     * the current time; the value from the extras is read as epoch seconds.
     */
    public final void showSleepTimerDialog() {
        PlaybackStateCompat playbackState = getPlaybackState();
        Instant sleepTimerEnd = null;
        Bundle bundle = playbackState == null ?
                null : playbackState.getExtras();
        Long sleepTimerEndMillis = bundle == null ?
                null : AppHelpers.getBundleLong(bundle, PlaybackStates.EXTRA_SLEEP_TIMER_END);
        if (sleepTimerEndMillis != null) {
            sleepTimerEnd = Instant.ofEpochSecond(sleepTimerEndMillis);
        }

        DialogFragment dialog;
        if (sleepTimerEnd != null && sleepTimerEnd.compareTo(Instant.now()) > 0) {
            LocalTime time = LocalDateTime.ofInstant(sleepTimerEnd, ZoneId.systemDefault()).toLocalTime();
            dialog = TimePickerFragment.newInstance(time.getHour(), time.getMinute());
        } else {
            Calendar now = Calendar.getInstance();
            dialog = TimePickerFragment.newInstance(now.get(Calendar.HOUR_OF_DAY),
                    now.get(Calendar.MINUTE));
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Any previous dialog under the shared tag is removed in the same transaction that shows
        // the picker.
        Fragment previous = fragmentManager.findFragmentByTag("FRAGMENT_DIALOG");
        if (previous != null) {
            transaction.remove(previous);
        }
        dialog.show(transaction, "FRAGMENT_DIALOG");
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing and expanding action views are always allowed.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    /**
     * Preference flag that marks the page indicator tap target as seen.
     */
    private static final String PLAYER_BOTTOM_EXPANDED_PLAYER_EXPANDED =
            "_player_bottom_expanded_player_expanded";

    /**
     * CoordinatorLayout behavior for the content pager: the top system inset becomes the pager's
     * top margin, and the pager's children receive the insets with the top set to zero.
     */
    public static final class ContentViewPagerBehavior extends CoordinatorLayout.Behavior<View> {
        public ContentViewPagerBehavior() {
        }

        @Override
        public WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout layout, View view,
                                                      WindowInsetsCompat insets) {
            // The view this behavior is attached to must be a ViewPager2, otherwise the cast
            // throws ClassCastException.
            ViewGroup pager = (ViewPager2) view;
            if (!insets.isConsumed()) {
                int top = insets.getSystemWindowInsetTop();
                ViewGroup.MarginLayoutParams layoutParams =
                        (ViewGroup.MarginLayoutParams) pager.getLayoutParams();
                // Layout params are reassigned only when the margin changes, avoiding a relayout
                // on every inset pass.
                if (layoutParams.topMargin != top) {
                    layoutParams.topMargin = top;
                    pager.setLayoutParams(layoutParams);
                }
                // The insets are consumed after dispatch, so the returned value reports them as
                // handled to the CoordinatorLayout.
                insets = ViewCompat.dispatchApplyWindowInsets(pager,
                        insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
                                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()))
                        .consumeSystemWindowInsets();
            }
            return insets;
        }

        /**
         * CoordinatorLayout needs this constructor to create the behavior from a layout_behavior
         * attribute in XML.
         */
        public ContentViewPagerBehavior(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    /**
     * The title pager's listener; the runnables it posts reach the fragment through owner.
     */
    public abstract class ScrollStateListener implements ViewPager.OnPageChangeListener {
        public final ExpandedPlayerFragment owner = ExpandedPlayerFragment.this;
    }

    /**
     * The content pager's listener; the runnables it posts reach the fragment through owner.
     */
    public abstract class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final ExpandedPlayerFragment owner = ExpandedPlayerFragment.this;
    }

    /**
     * Abstract class with a no-op method, so subclasses override only what they need; instances
     * are registered through addSheetCallback.
     */
    public abstract static class ExpandedStateListener {
        public void onExpandedChanged(boolean expanded) {
        }
    }

    /**
     * The host must also be a TransportHost and a registry for bottom sheet callbacks, since this
     * fragment registers its own sheet callback with it.
     */
    public interface ExpandedPlayerHost
            extends TransportHost, SheetCallbackRegistry<BottomSheetBehavior.BottomSheetCallback> {
        /**
         * A null result is treated as the collapsed state by refreshTitleEnabled.
         */
        Integer getSheetState(ExpandedPlayerFragment fragment);

        void onPageSelected(ExpandedPlayerFragment fragment, int position);

        /**
         * Called with false when a double tap's second touch goes down and true when it ends.
         */
        void setTouchLocked(ExpandedPlayerFragment fragment, boolean locked);

        void onPageAttached(ExpandedPlayerFragment fragment, PageType page);

        void onPlayerPrepared(ExpandedPlayerFragment fragment);

        /**
         * Receives the 0 to 1 ratio of the content pager's position across its pages.
         */
        void onSlideProgress(ExpandedPlayerFragment fragment, float progress);
    }

    /**
     * Constant ordinals are used as Message codes for the handler, so reordering them changes the
     * codes ExpandedPlayerMessageHandler receives.
     */
    public enum PlayerMessage {
        UPDATE_PROGRESS_BAR,
        ON_POST_ENQUEUE_DOWNLOADS,
        ON_POST_DELETE_DOWNLOADS,
        ON_POST_CANCEL_DOWNLOADS,
        ON_LIVE_SEGMENT_LOADED
    }
}
