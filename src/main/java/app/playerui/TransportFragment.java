/*
 * Drives the transport controls of the player sheet: a dial for the session position, play/pause
 * and seek buttons, a pager of segment cards, status tokens, and the position and duration labels.
 * Playback state, positions and segment data arrive through overridden base-class hooks and the
 * adapter observer. Each update writes view visibility into baseConstraints and re-applies it
 * through applyConstraints, which defers the work while an extended-controls transition is
 * running. Touching the dial switches to an extended layout built by applyConstraints2, and a
 * delayed handler message hides it again. View fields are bound in onViewCreated and cleared in
 * onDestroyView, so the externally driven update paths check visibleToUser and getView first.
 * Spring animations and a bottom-sheet callback move the views while the sheet is dragged or
 * released.
 */
package app.playerui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.util.Range;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArrayMap;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.transition.Transition;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionListenerAdapter;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.dalrato.wfmu.content.WFMUContentProvider;
import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.dalrato.wfmu.widget.DialControl;
import com.dalrato.wfmu.widget.ViewPager2;
import com.einzelcode.woofmoo.R;
import com.google.android.material.button.MaterialButton;

import app.json.LastFmUtil;
import app.json.SpotifyAuth;

import app.detail.SegmentInfoDialog;
import app.detail.SegmentPagerAdapter.Segment;

import app.episode.MediaSessionCallback;
import app.episode.PlaybackStates;
import icons.SeekIcons;

import app.media.customactions.UndoSeekCustomAction;

import app.nowplaying.PlayerSheet;
import app.nowplaying.player.BaseTransportFragment;
import app.nowplaying.player.BasePlayerSegmentFragment;
import app.nowplaying.player.BundlePagerAdapter;
import app.nowplaying.player.TransportHost;

import app.feed2.ScheduleLoader;

import app.player.expanded.PlayerPagerAdapter;

import androidx.preference.PreferenceManager;

import app.settings.SettingsFragment;

import util.ArrayUtils;

import app.util.AppHelpers;
import sheet.SheetCallbackRegistry;
import task.ContextTask;

import app.util2.CursorUtils;
import app.util2.DurationFormat;
import app.util2.SetMembershipPredicate;
import app.util2.ViewUtils2;

import app.bottomsheet.BottomSheetStateCallback;

import data.provider.PlaylistColumns;
import data.provider.PlaylistEntryColumns;
import data.provider.ProviderContract;
import data.provider.SegmentColumns;

import schedule.ui.SlotItem;

import ui.statustoken.StatusToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.temporal.ChronoUnit;
import com.annimon.stream.Collector;
import com.annimon.stream.Collectors;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.IntFilter;
import com.annimon.stream.function.IntFunction;
import com.annimon.stream.operator.IntMapToObj;
import com.annimon.stream.function.IntPredicate;
import com.annimon.stream.IntStream;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.operator.ObjFlatMap;
import com.annimon.stream.operator.ObjMap;
import com.annimon.stream.operator.ObjMapToInt;
import com.annimon.stream.internal.Operators;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;
import com.annimon.stream.function.ToIntFunction;

/**
 * Serves as the listener for segment item selection, dial interaction, shared preference changes
 * and segment pager page changes. The page-change methods onPageScrolled and onPageSelected have
 * empty bodies, so pager reactions go through pagerCallback and onPageScrollStateChanged instead.
 */
public final class TransportFragment extends BaseTransportFragment
    implements TransportSegmentFragment.ItemSelectedListener,
        DialControl.OnInteractionListener,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ViewPager.OnPageChangeListener
{
    /**
     * Argument key. When the fragment's arguments hold a value under this key, onViewCreated
     * stores it as the root view's tag under R.id.tag_fragment_root.
     */
    private static final String ARG_VIEW_TAG = "VIEW_TAG";

    /**
     * Keys in the default shared preferences, each holding the ordinal of a TimeFormat.
     * segmentDurationFormat and sessionDurationFormat read them, and with nothing stored they fall
     * back to 0, which is POSITION.
     */
    private static final String PREFS_TRANSPORT_SEGMENT_DURATION_FORMAT = "_TRANSPORT_SEGMENT_DURATION_FORMAT";
    private static final String PREFS_TRANSPORT_SESSION_DURATION_FORMAT = "_TRANSPORT_SESSION_DURATION_FORMAT";

    /**
     * Key of the single flag kept in savedState. onPlaybackModeChanged writes it, and
     * onViewCreated reads it back to restore the play/pause drawable level after the view is
     * re-created.
     */
    private static final String BUNDLE_KEY_PLAYING = "PLAYING";

    /**
     * Bounds of the playback speed while scrubbing on the play/pause button. A drag to the right
     * edge of the root view reaches the upper bound of 4.0, and a drag to the left edge reaches
     * the lower bound of 0.1.
     */
    public static final Range<Float> PLAYBACK_SPEED_RANGE = new Range<>(0.1F, 4.0F);

    /**
     * Passed to StatusToken.updateTokensSorted on every updateStatusTokens call, together with the
     * set of tokens to show.
     */
    public static final ArrayMap<StatusToken, Integer> STATE_TINTS;

    static
    {
        new Range<>(0.5F, 1.5F);

        // Fixed tint for the progress item.
        STATE_TINTS = new ArrayMap<>(5);
        // Integer.MIN_VALUE is the value stored for the indeterminate progress token. It is the
        // only entry this initializer puts into the map directly.
        STATE_TINTS.put(StatusToken.PROGRESS_INDETERMINATE, Integer.MIN_VALUE);

        // Each of the four tokens is handed to ViewOrderSetter.INSTANCE together with its index.
        // The index starts at 0 and steps by 1, so the tokens get 0 to 3 in the order listed.
        Stream.of(new StatusToken[] {
                StatusToken.LIVE,
                StatusToken.STREAM,
                StatusToken.LIVE_ACTIVE,
                StatusToken.STREAM_ACCENT
            })
            .collect(AppHelpers.toStreamCollector())
            .forEachIndexed(0, 1, ViewOrderSetter.INSTANCE);
    }

    /** Whether the extended controls were applied while the pager was busy. */
    public boolean wasExpanded;
    /**
     * Optional drag handles, looked up with findViewById, so they may be null. On Android Q and
     * newer they receive handleLayoutListener. In portrait they also join the slide groups, start
     * handle on the left and end handle on the right.
     */
    public ImageView handleStart;
    public ImageView handleEnd;

    /** The day range of the current slot, computed lazily. */
    public Range<LocalDateTime> currentSlotRange;
    /**
     * Optional label looked up with findViewById. When present, updateSessionLabels fills it with
     * the session position rounded to the nearest hour, and applyConstraints2 resets its
     * visibility, translation and scale in the portrait extended layout.
     */
    public TextView quarterTopText;
    /**
     * Created in onCreate and released in onDestroy, so it outlives the view. adapterObserver is
     * registered on it for the whole of that span. Several update methods read its count and
     * bundles without a null check, so they must run between those two calls.
     */
    public SegmentPagerAdapter segmentAdapter;
    /**
     * Shows the date and time range of the current live slot. extendControlsEnter fills it, and
     * sets it to null when the current item is not live.
     */
    public TextView slotRangeText;
    /**
     * The parent fragment or the activity, whichever is found first implementing
     * TransportCallbacks. It is set in onAttach and cleared in onDetach, and every use checks it
     * for null.
     */
    public TransportCallbacks callbacks;
    /**
     * Last session duration received in applyPagerPosition. onSeekRangeChanged reuses it because
     * it gets only positions and no duration.
     */
    public Duration sessionDuration;
    /**
     * Pairs of a divisor and a group of views. SlideCallback.onSlide translates each group
     * vertically in portrait by half the sheet's collapse distance divided by the pair's divisor.
     */
    public Pair<Float, View[]>[] scaledViews;
    /**
     * Views translated horizontally by onSlide as the sheet collapses. The left group moves toward
     * the start edge and the right group toward the end edge. Both are built in onViewCreated,
     * with nulls removed.
     */
    public View[] leftSlideViews;
    public View[] rightSlideViews;
    /**
     * Views whose alpha follows the slide factor in onSlide. The factor is 0 up to a slide offset
     * of 0.6 and reaches 1 at full expansion.
     */
    public View[] fadingViews;

    /** Whether a layout transition of the extended controls is running. */
    public boolean transitionRunning;

    /** Whether views changed while a transition was running. */
    public boolean pendingUpdate;
    /**
     * Ids of every view managed by the constraint sets, collected in onViewCreated. They define
     * which children baseConstraints keeps, and each extended-controls transition uses them as its
     * targets.
     */
    public int[] constraintIds;
    /**
     * End of the sleep timer, taken from the playback state extras, or null when no timer is set.
     * A change reschedules the periodic update. updateSleepTimerText derives the countdown from
     * this value.
     */
    public Instant sleepTimer;

    /** The current {@link Configuration#orientation}. */
    public int orientation;
    /**
     * Absolute rotation of the page buttons, read from a dimension resource in onCreate. At full
     * expansion the comments button sits at minus this value and the queue button at plus this
     * value, and both scale toward 0 as the sheet collapses.
     */
    public float maxRotation;
    public ConstraintLayout rootLayout;
    public LinearLayout tokenContainer;
    public TextView sessionPositionText;
    public TextView sessionDurationText;
    public TextView playlistTitleText;
    public TextView descriptionText;
    public DialControl dial;
    public ImageButton rewindButton;
    public ImageButton playPauseButton;
    public ImageButton fastForwardButton;
    public ImageButton popSeekButton;
    public ImageButton stopButton;
    public ImageButton infoButton;
    public ImageButton favoriteButton;
    public ProgressBar segmentProgressBar;
    public TextView segmentNowText;
    public TextView segmentNextText;
    public ViewPager2 segmentPager;
    public TextView segmentIndexText;
    public View emptyDataView;
    /**
     * The constraints of the collapsed layout, limited to the managed views. Update methods record
     * visibility changes here first and then call applyConstraints, so a later re-application
     * keeps them. applyConstraints2 uses it as the starting point of every extended layout.
     */
    public ConstraintSet baseConstraints;
    public TextView sleepTimerText;
    /**
     * Built once in onViewCreated from baseConstraints, the managed ids and the stop button id.
     * onPlaybackModeChanged applies it when the player is not paused.
     */
    public ConstraintSet collapsedConstraints;
    public MaterialButton commentsButton;

    /** Whether the extended controls are shown. */
    public boolean expanded;
    public MaterialButton queueButton;

    /**
     * Shared scratch buffer for duration formatting. Every user resets its length to 0 before
     * appending and copies the text out right away; two formats interleaved on the same buffer
     * would mix their text.
     */
    public final StringBuilder timeBuilder = new StringBuilder(64);
    /**
     * Cancelled in onDestroyView. Once cancelled, adapterObserver no longer posts favorite-button
     * updates after a segment change.
     */
    public final CancellationSignal cancelSignal = new CancellationSignal();
    /**
     * Message-driven updates. The message what is the ordinal of a HandlerMessage constant, and
     * PlayerMessageCallback handles them. onDestroyView removes every pending message and
     * callback.
     */
    public final Handler handler = new Handler(new PlayerMessageCallback(this));

    /**
     * Configuration layout direction captured in onCreate. It picks which session label gets which
     * rotation, and it swaps the start and end spring and slide groups for right-to-left layouts.
     */
    public int layoutDirection = 0;

    /** Saved values relevant for the view re-creation. */
    public final Bundle savedState = new Bundle();

    /**
     * Registered on segmentPager in onViewCreated and removed in onDestroyView.
     */
    public final BaseTransportFragment.PagerChangeListener pagerCallback =
        new PageChangeListener(this);

    /**
     * A callback to listen for segment adapter changes.
     */
    public final DataSetObserver adapterObserver = new DataSetObserver()
    {
        // Runs whenever the segment adapter's data changes. It rebuilds the segment map for the
        // callbacks and the dial landmarks, then refreshes the pager padding, the index label, the
        // empty view, the info button and the favorite button. Each view step is skipped while its
        // view is null, so the observer can fire with no view present.
        @Override
        public void onChanged()
        {
            BundlePagerAdapter adapter = segmentAdapter;
            int count = (adapter == null) ? 0 : adapter.getCount();

            TransportHost controller = carousel;
            // Current range of the host, or zero when no host exists. It is given to
            // TimestampMapper, which produces the key of each segment bundle.
            Duration position = (controller == null) ? Duration.ZERO : controller.getCurrentRange();

            // Map the segment bundles by their start position.
            IntStream indices = IntStream.range(0, count);
            SegmentPagerAdapter pagerAdapter = segmentAdapter;
            IntFunction toItem = pagerAdapter::getBundle;
            // Lazily maps each adapter index from 0 to count - 1 onto its segment bundle.
            IntMapToObj items = new IntMapToObj<>(indices.iterator(), toItem);

            // Key mapper, value mapper and merge function for the collector. When two bundles
            // produce the same key, SecondBundleSelector decides which bundle stays in the map.
            Collector collector = (Collector)Collectors.toUnmodifiableMap(
                new TimestampMapper(position), BundleIdentity.INSTANCE, SecondBundleSelector.INSTANCE);

            // Drives the collector by hand: the supplier makes the container, the accumulator
            // takes each bundle in index order, and the finisher runs only when one exists. With
            // no finisher, the container itself is the resulting map.
            Object container = collector.supplier().get();
            while (items.hasNext())
            {
                Object item = items.next();
                collector.accumulator().accept(container, item);
            }

            Function finisher = collector.finisher();
            Map segments = (Map)((finisher != null) ? finisher.apply(container) : container);

            TransportCallbacks callbacks = TransportFragment.this.callbacks;
            if (callbacks != null)
                callbacks.onSegmentsLoaded(TransportFragment.this, segments);

            if (segmentPager != null)
            {
                // With more than one segment the pager uses the multi-item horizontal padding.
                // With zero or one segment it uses the single-item dimension. Top and bottom
                // padding stay as they are.
                int padding = getResources().getDimensionPixelSize((count > 1) ?
                    R.dimen.expanded_player_transport_segments_padding_horizontal :
                    R.dimen.expanded_player_transport_segments_padding_horizontal_single_item);

                ViewGroup pager = segmentPager;
                pager.setPadding(padding, pager.getPaddingTop(), padding, segmentPager.getPaddingBottom());
            }

            if (dial != null)
            {
                // Set a landmark for every segment starting with a set break.
                String setBreak = SegmentColumns.SET_BREAK.columnName();

                // filterNot drops every entry for which LongKeyOverflowTest holds. KeyToIntMapper
                // turns each remaining key into the landmark key, and ExtraFlagExtractor reads the
                // set-break column into the value. Duplicate keys resolve through
                // SecondIntegerSelector.
                Map landmarks = (Map)Stream.of(segments)
                    .filterNot(LongKeyOverflowTest.INSTANCE)
                    .collect(Collectors.toUnmodifiableMap(KeyToIntMapper.INSTANCE, new ExtraFlagExtractor(setBreak), SecondIntegerSelector.INSTANCE));

                dial.setLandmarks(landmarks);
            }

            // updateSegmentIndex writes into baseConstraints, so it runs only after onViewCreated
            // has built that set.
            if ((segmentIndexText != null) && (baseConstraints != null))
                updateSegmentIndex();

            // With no segments, the empty-data view shows and the info button is disabled, because
            // there is no segment to describe.
            boolean empty = (count == 0);

            View emptyView = emptyDataView;
            if (emptyView != null)
                emptyView.setVisibility(!empty ? View.GONE : View.VISIBLE);

            ImageButton info = infoButton;
            if (info != null)
                info.setEnabled(!empty);

            // The favorite refresh is posted as a handler message rather than called directly, and
            // it is skipped once cancelSignal is cancelled in onDestroyView.
            if ((favoriteButton != null) && !cancelSignal.isCanceled())
                handler.sendEmptyMessage(HandlerMessage.UPDATE_FAVORITE_SEGMENT_BUTTON.ordinal());
        }
    };

    /**
     * Delay of debounced chronology updates. onCreate reads it from an integer resource in
     * milliseconds, and a resource value of 0 maps to Duration.ZERO, so debounced messages are
     * sent without a delay.
     */
    public Duration debouncePeriod = Duration.ZERO;

    /** Drawables and tints of the segment chronology labels in the extended mode. */
    public int segmentNowIconResId = 0;
    public int segmentNowIconTintResId = 0;
    public int segmentNextIconResId = 0;
    public int segmentNextIconTintResId = 0;

    /**
     * Bottom-sheet listener that moves, fades and rotates the transport views with the sheet, and
     * starts the springs when the sheet is released. Every hook returns early unless this fragment
     * is the primary page of its sheet.
     */
    private final class SlideCallback extends BottomSheetStateCallback
    {
        SlideCallback()
        {
            // The base class is given a decelerating interpolator with factor 0.7.
            super(new DecelerateInterpolator(0.7F));
        }

        @Override
        public void onStateChanged(View view, int newState)
        {
            // The base handler runs before the interactivity check, so it sees every state change,
            // even on pages that are not primary.
            super.onStateChanged(view, newState);

            if (!isInteractive())
                return;

            // Only state 3 combined with user visibility counts as visible. That flag drives the
            // adapter's user visibility and the marquee selection of the description.
            boolean visible = TransportFragment.this.visibleToUser && (newState == 3);

            if (segmentAdapter != null)
                segmentAdapter.setUserVisible(visible);

            if ((descriptionText != null) && (descriptionText.getEllipsize() == TextUtils.TruncateAt.MARQUEE))
                descriptionText.setSelected(visible);

            // Use hardware layers while the sheet moves.
            int layerType = ((newState == 1) || (newState == 2)) ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE;

            // Collects the left and right slide groups plus the views of each scaled pair. After
            // flattening, null views are filtered out so that setLayerType is applied only to
            // views that exist.
            Stream slideViews = Stream.of(new View[][] { leftSlideViews, rightSlideViews }).withoutNulls();
            Stream scaled = Stream.ofNullable(scaledViews);
            Stream groups = Stream.concat(slideViews,
                scaled.map(PairSecondViews.INSTANCE));

            Function toStream = (Function<View[], Stream>)Stream::of;
            ObjFlatMap flattened = new ObjFlatMap<>(groups.iterator(), toStream);
            Stream views = Stream.of(new ObjFilter<>(flattened, Predicate.Util.notNull()));

            while (views.iterator().hasNext())
                ((View)views.iterator().next()).setLayerType(layerType, null);
        }

        @Override
        public void onReleaseVelocity(float delta)
        {
            // Springs start only on negative release velocity. Each spring gets the velocity as is
            // when its flag is true, and negated when false, so the flag chosen in onViewCreated
            // sets its swing direction.
            if ((delta < 0) && isInteractive())
            {
                for (Pair<DynamicAnimation, Boolean> spring: springAnimations)
                {
                    DynamicAnimation animation = spring.first;
                    animation.setStartVelocity(spring.second ? delta : -delta);
                    animation.start();
                }
            }
        }

        @Override
        public void onSlide(View sheet, float slideOffset, float previousOffset)
        {
            if (!isInteractive())
                return;

            // Leaving the fully expanded offset of 1 finishes every running spring so it cannot
            // fight the slide translations. Springs that can skip to the end jump to their final
            // value. Any other animation is cancelled where it stands.
            if ((previousOffset == 1) && (slideOffset != 1))
            {
                // On collapse, finish all ongoing animations.
                for (Pair<DynamicAnimation, Boolean> property: springAnimations)
                {
                    DynamicAnimation animation = property.first;

                    if (animation instanceof SpringAnimation)
                    {
                        SpringAnimation spring = (SpringAnimation)animation;
                        if (spring.canSkipToEnd())
                        {
                            spring.skipToEnd();
                            continue;
                        }
                    }

                    animation.cancel();
                }
            }

            // Maps the slide offset to a 0..1 factor that starts at offset 0.6. For example, an
            // offset of 0.8 gives (0.8 - 0.6) / 0.4 = 0.5. Offsets at or below 0.6 give 0, and
            // offsets at or above 1 give 1.
            float factor = (slideOffset >= 1) ? 1
                : ((slideOffset <= 0.6f) ? 0
                : ((slideOffset - 0.6f) / 0.39999998F));

            if (fadingViews != null)
            {
                for (View view: fadingViews)
                {
                    if (view != null)
                        view.setAlpha(factor);
                }
            }

            // inverse is 1 at the start of the fade and 0 when fully expanded. The description
            // then sits one full height lower and rises into place as the sheet opens.
            float inverse = 1 - factor;

            TextView description = descriptionText;
            if (description != null)
                description.setTranslationY(description.getHeight() * inverse);

            // Rotate buttons.
            queueButton.setRotation(maxRotation * factor);
            commentsButton.setRotation(factor * -maxRotation);

            // Slide the sibling views.
            final int touchExtent = sheet.getRight();

            // The left group moves by the right edge of its rightmost visible member. At factor 0
            // that edge lands at x = 0, which takes the whole group off screen. Hidden members do
            // not count toward the distance but still move with the group.
            if (leftSlideViews != null)
            {
                int left = 0;
                for (View view: leftSlideViews)
                {
                    if ((view != null) && (view.getVisibility() == View.VISIBLE))
                        left = Math.max(left, view.getRight());
                }

                float translation = -inverse * left;
                for (View view: leftSlideViews)
                {
                    if (view != null)
                        view.setTranslationX(translation);
                }
            }

            if (rightSlideViews != null)
            {
                // The right group starts from the sheet's right edge as the bound and finds the
                // leftmost visible left edge. It moves right by that gap times inverse. For
                // example, a sheet right of 1080 and a leftmost edge of 900 give 180 at factor 0.
                int right = touchExtent;
                for (View view: rightSlideViews)
                {
                    if ((view != null) && (view.getVisibility() == View.VISIBLE))
                        right = Math.min(right, view.getLeft());
                }

                float translation = inverse * (touchExtent - right);
                for (View view: rightSlideViews)
                {
                    if (view != null)
                        view.setTranslationX(translation);
                }
            }

            // Move the scaled views vertically in portrait orientation.
            if ((orientation == Configuration.ORIENTATION_PORTRAIT) && (scaledViews != null))
            {
                // Half of the collapsed distance, divided by each pair's divisor. For example, an
                // offset of 0.5 and a sheet bottom of 2000 give 500. The dial group with divisor 2
                // moves 250, and the button group with divisor 0.7 moves about 714.
                float delta = (1 - slideOffset) * sheet.getBottom() / 2;

                for (Pair viewInfo: scaledViews)
                {
                    float value = delta / (Float)viewInfo.first;

                    for (View view: (View[])viewInfo.second)
                    {
                        if (view != null)
                            view.setTranslationY(value);
                    }
                }
            }
        }

        /**
         * Without callbacks the fragment is treated as interactive. Otherwise the callbacks decide
         * whether this fragment is the primary page.
         */
        public final boolean isInteractive()
        {
            PlayerSheet.FragmentFilter filter = callbacks;
            return (filter == null) || filter.isPrimaryPage(TransportFragment.this);
        }
    }

    /**
     * Added to callbacks' sheet callbacks in onViewCreated and removed in onDestroyView, both
     * through the listeners array.
     */
    public final BottomSheetStateCallback slideCallback = new SlideCallback();

    /**
     * Refreshes the status tokens when the expanded player changes state, but only while this
     * fragment has a view.
     */
    public final ExpandedPlayerFragment.ExpandedStateListener playerListener = new ExpandedPlayerFragment.ExpandedStateListener()
    {
        @Override
        public void onExpandedChanged(boolean expanded)
        {
            if (getView() == null)
                return;

            updateStatusTokens();
        }
    };

    /**
     * Both sheet listeners, registered and unregistered together so that each add in onViewCreated
     * has a matching remove in onDestroyView.
     */
    public final Object[] listeners = { slideCallback, playerListener };

    /**
     * Each pair holds a spring and a direction flag used by onReleaseVelocity. The list is rebuilt
     * in onViewCreated and cleared in onDestroyView, so it never keeps springs bound to views that
     * are gone.
     */
    public final ArrayList<Pair<DynamicAnimation, Boolean>> springAnimations = new ArrayList<>();

    /**
     * Both layout listeners are attached only on Android Q and newer, and onDestroyView removes
     * them under the same SDK check.
     */
    public final View.OnLayoutChangeListener handleLayoutListener = new TouchTargetLayoutListener(this);
    public final View.OnLayoutChangeListener pagerLayoutListener = new DualRectLayoutListener(this);

    /**
     * Schedules the next update of the periodic views.
     */
    private void scheduleSleepTimerUpdate()
    {
        // Removing the pending message first keeps at most one periodic update queued, however
        // often this is called.
        this.handler.removeMessages(HandlerMessage.UPDATE_PERIODIC_VIEWS.ordinal());

        // Periodic updates run only while the fragment is added, the base receiver is registered,
        // the user can see it and the view exists. Otherwise the method returns after the removal,
        // which stops the cycle.
        boolean wantUpdate = isAdded() && this.receiverRegistered && this.visibleToUser && (getView() != null);
        if (!wantUpdate)
            return;

        // arg1 carries the refresh period from the integer resource when a sleep timer is set, and
        // 0 when none is set.
        int period = (this.sleepTimer != null) ?
            getResources().getInteger(R.integer.transport_sleep_timer_update_period) : 0;

        this.handler.obtainMessage(HandlerMessage.UPDATE_PERIODIC_VIEWS.ordinal(), period, 0)
            .sendToTarget();
    }

    /**
     * Recomputes the segment chronology labels from the current position state. It returns false,
     * leaving the labels alone, when the base class has no position state.
     */
    public static boolean refreshCurrentSegment(TransportFragment fragment)
    {
        BaseTransportFragment.PositionState state = fragment.getCurrentPositionState();

        if (state == null)
            return false;

        fragment.updateSegmentLabels(state.position);
        return true;
    }

    @Override
    public boolean isPagerBusy()
    {
        // Also reports busy while the dial thumb is being dragged, so position updates do not move
        // the dial under the user's finger.
        return super.isPagerBusy() || ((this.dial != null) && this.dial.dragging);
    }

    @Override
    public void onItemSelected(TransportSegmentFragment fragment)
    {
        // Only a selection in the current page's fragment affects the favorite button, and only
        // while the button exists.
        if ((this.favoriteButton != null) && (fragment == getCurrentFragment()))
            updateFavoriteButton();
    }

    @Override
    @SuppressLint("RtlHardcoded")
    public boolean onSegmentSeek(BasePlayerSegmentFragment fragment, MotionEvent event, int gravity, boolean skip)
    {
        // A left tap rewinds, or calls setBooleanOption(true) when skip is set. A right tap
        // fast-forwards, or skips to the next item when skip is set. Any other gravity throws
        // IllegalStateException.
        switch (gravity)
        {
            case Gravity.LEFT:
                return skip ? setBooleanOption(true) : rewind();
            case Gravity.RIGHT:
                return skip ? skipToNext() : fastForward();
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public void applyPagerPosition(Duration segmentPosition, Duration segmentBufferedPosition, Duration position,
        Duration bufferedPosition, Duration duration)
    {
        // The base class always receives the positions, even when the UI update below is
        // suppressed.
        super.applyPagerPosition(segmentPosition, segmentBufferedPosition, position, bufferedPosition, duration);

        // Suppress updates while the pager or dial is engaged.
        if (isPagerBusy())
            return;

        // True until the base class has recorded an update time. It is passed on as the animate
        // argument of the dial and segment progress updates.
        boolean immediate = (this.lastUpdateTime == 0L);

        // Kept even while hidden, so that onSeekRangeChanged can use the duration later.
        this.sessionDuration = duration;

        if (this.visibleToUser && (getView() != null))
        {
            updateDialProgress(position, bufferedPosition, duration, immediate);
            updateDialLayers(position, duration, immediate);
            updateSegmentProgress(segmentPosition, segmentBufferedPosition, immediate);

            // Sends the chronology text update without debounce, because this is a real position
            // report and not a drag.
            scheduleDialUpdate(position, duration, BaseTransportFragment.UpdateMode.NONE);
        }
    }

    @Override
    public void onCancel(DialControl control, MotionEvent event, int pointer)
    {
        // dial is null after onDestroyView, and events that arrive late are ignored.
        if (this.dial == null)
            return;

        refreshControls();
    }

    @Override
    public void onProgressChanged(DialControl control, int previous, int progress, int max, boolean fromUser)
    {
        // Only user-driven changes seek. The seek is debounced so a drag does not send a request
        // for every step.
        if (!fromUser)
            return;

        requestSeek(Duration.ofSeconds(progress), BaseTransportFragment.UpdateMode.DEBOUNCE);
    }

    /** Updates the enabled state of the controls according to the available actions. */
    @Override
    public void updateEnabledState(long actions, List<PlaybackStateCompat.CustomAction> customActions)
    {
        super.updateEnabledState(actions, customActions);

        ViewPager2 pager = this.segmentPager;
        // -1 when the pager is gone. Otherwise segment alpha is refreshed for the scrolled page
        // and its offset, so that card fading follows the enabled state.
        int current = (pager == null) ? -1 : pager.getScrolledPagePosition();
        if (current >= 0)
            updateSegmentAlpha(current, this.segmentPager.getScrolledPagePositionOffset());

        boolean enabled = this.controllerActive;
        // The dial accepts seeks only with an active controller and the seek-to action. In
        // portrait it also needs the collapsed layout, or an extended layout entered while the
        // pager was busy (wasExpanded). Landscape skips that layout condition.
        boolean dialActive = enabled && ((actions & PlaybackStateCompat.ACTION_SEEK_TO) != 0) &&
            (!this.expanded || this.wasExpanded || (this.orientation == Configuration.ORIENTATION_LANDSCAPE));

        this.dial.setClickable(dialActive);
        this.dial.setActivated(dialActive);

        // The thumb takes the accent color when the dial is active and the primary text color
        // otherwise. The typed array is recycled in the finally block even if reading it throws.
        TypedArray array = this.dial.getContext().obtainStyledAttributes(new int[] {
            dialActive ? R.attr.colorAccent : android.R.attr.textColorPrimary
        });
        try
        {
            this.dial.setThumbTint(array.getColorStateList(0));
        }
        finally
        {
            array.recycle();
        }

        // Each button needs both an active controller and its own action bit. The play/pause
        // button accepts either the play or the pause bit.
        boolean hasCommands = (actions & (PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY)) != 0;
        this.playPauseButton.setEnabled(enabled && hasCommands);

        hasCommands = (actions & PlaybackStateCompat.ACTION_FAST_FORWARD) != 0;
        this.fastForwardButton.setEnabled(enabled && hasCommands);

        hasCommands = (actions & PlaybackStateCompat.ACTION_REWIND) != 0;
        this.rewindButton.setEnabled(enabled && hasCommands);

        hasCommands = (actions & PlaybackStateCompat.ACTION_STOP) != 0;
        this.stopButton.setEnabled(enabled && hasCommands);

        // The undo-seek button is enabled only while the session offers the undo-seek custom
        // action.
        PlaybackStateCompat.CustomAction action = AppHelpers.findCustomAction(customActions, UndoSeekCustomAction.ACTION_UNDO_SEEK);
        this.popSeekButton.setEnabled(enabled && (action != null));
    }

    /** Updates the icons and interactivity state of views depending on the player state. */
    @Override
    public void onPlaybackModeChanged(int state, EnumSet<PlaybackStates.Flag> flags)
    {
        // The progress update is scheduled before the visibility check, so it happens even while
        // the fragment is hidden.
        scheduleProgressUpdate();

        boolean playing = AppHelpers.isPlayingState(state, flags);
        // Saved before the early return, so onSaveInstanceState captures the latest state even
        // when the fragment is not visible.
        this.savedState.putBoolean(BUNDLE_KEY_PLAYING, playing);

        if (!this.visibleToUser || (getView() == null))
            return;

        // Run a transition if the view state was previously initialized.
        boolean initialized = (this.lastUpdateTime != 0L);

        // Paused (state 2) brings in the extended layout minus the stop id, built by
        // AppHelpers.removeIndices. Any other state uses collapsedConstraints. The transition is
        // targeted at the stop button only.
        final int stopId = this.stopButton.getId();

        // The stop button is shown while paused.
        boolean showControls = (state == 2);

        int transitionId;
        ConstraintSet target;

        if (showControls)
        {
            transitionId = R.transition.transport_extended_controls_enter;
            ConstraintSet extended = applyConstraints2(new ConstraintSet(), true);
            target = new ConstraintSet();

            AppHelpers.removeIndices(target, extended, this.constraintIds, stopId);
        }
        else
        {
            transitionId = R.transition.transport_extended_controls_exit;
            target = this.collapsedConstraints;
        }

        // The pause animator runs while paused and is started only if it is not already running.
        // In every other state it is ended, which jumps it to its final values.
        Animator animator = this.pauseAnimator;
        if (animator != null)
        {
            if (showControls)
            {
                if (!animator.isStarted())
                    animator.start();
            }
            else
                animator.end();
        }

        // beginDelayedTransition must run before applyTo so the transition records the start
        // state. On the first update no transition runs and the layout switches at once.
        if (initialized)
        {
            Context context = requireContext();

            Transition transition = TransitionInflater.from(context).inflateTransition(transitionId);
            transition.addTarget(stopId);

            TransitionManager.beginDelayedTransition(this.rootLayout, transition);
        }

        target.applyTo(this.rootLayout);

        // Copies the stop button's resulting visibility and scale into baseConstraints, so a later
        // re-application of the base set does not undo the state just reached.
        this.baseConstraints.setVisibility(stopId, this.stopButton.getVisibility());
        this.baseConstraints.setScaleX(stopId, this.stopButton.getScaleX());
        this.baseConstraints.setScaleY(stopId, this.stopButton.getScaleY());

        // Rebuilt on each mode change, because createClickListener depends on the state and flags
        // passed in.
        View.OnClickListener listener = createClickListener(state, flags);
        this.playPauseButton.setOnClickListener(listener);

        // The drawable is mutated before its level changes, so the level is not shared with other
        // users of the same drawable. The change is animated only after the view state has been
        // initialized.
        animatePlayPause((LevelListDrawable)this.playPauseButton.getDrawable().mutate(),
            AppHelpers.isPlayingState(state, flags), initialized);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Checks the parent fragment first and then the activity. callbacks stays null when
        // neither implements TransportCallbacks.
        this.callbacks = (TransportCallbacks)Stream.of(new Object[] { this.getParentFragment(), getActivity() })
            .select(TransportCallbacks.class)
            .findFirst()
            .orElse(null);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        // Runs whether or not the menu is visible. The playback state refresh and the label
        // updates run only on becoming visible, and the labels only while the view exists.
        scheduleProgressUpdate();

        if (menuVisible)
            refreshPlaybackState();

        if (menuVisible && (getView() != null))
        {
            updateSegmentIndex();
            updateStatusTokens();
            updateSegmentDescription();
            updatePlaylistTitle();
        }

        // Also re-evaluated on hiding, which removes the pending periodic message when the
        // fragment is no longer visible to the user.
        scheduleSleepTimerUpdate();
    }

    @Override
    public void onSeekRangeChanged(Duration segmentPosition, Duration position)
    {
        // Callbacks receive the position even while the fragment is hidden.
        if (this.callbacks != null)
            this.callbacks.onPositionChanged(this, position);

        if (this.visibleToUser && (getView() != null))
        {
            // The dial thumb is not moved while the user drags it. The null buffered position
            // leaves the secondary progress untouched.
            if (!this.dial.dragging)
                updateDialProgress(position, null, this.sessionDuration, false);

            updateDialLayers(position, this.sessionDuration, false);
            updateSegmentProgress(segmentPosition, segmentPosition, false);

            // Debounced, because seek range changes can arrive in quick succession while a drag is
            // in progress.
            scheduleDialUpdate(position, this.sessionDuration, BaseTransportFragment.UpdateMode.DEBOUNCE);
        }
    }

    @Override
    public void refreshControls()
    {
        updateControlsState();

        TextView description = this.descriptionText;
        // The marquee keeps scrolling only while neither the pager nor the dial is busy.
        if ((description != null) && (description.getEllipsize() == TextUtils.TruncateAt.MARQUEE))
            this.descriptionText.setSelected(!isPagerBusy());

        if (this.callbacks != null)
            this.callbacks.onTransportRefresh(this);
    }

    /**
     * Raised when an item of the segment information context menu is selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Returns false while hidden, so another fragment can handle the same context menu item.
        if (!this.visibleToUser)
            return false;

        BasePlayerSegmentFragment fragment = getCurrentFragment();

        // The three service items share the code after the switch. The web item resolves the
        // intent before starting it, so no activity is started when nothing can handle the search.
        // It returns true even when there is no title. Unknown items return false.
        Segment service;
        switch (item.getItemId())
        {
            case R.id.segment_info_discogs:
                service = Segment.DISCOGS;
                break;
            case R.id.segment_info_lastfm:
                service = Segment.LASTFM;
                break;
            case R.id.segment_info_spotify:
                service = Segment.SPOTIFY;
                break;
            case R.id.segment_info_web:
            {
                String title = (fragment == null) ? null : fragment.getTitle();

                if (title != null)
                {
                    Intent intent = SegmentInfoDialog.buildWebSearchIntent(title, fragment.getArtist(), fragment.getAlbum());

                    PackageManager packageManager = requireContext().getPackageManager();
                    if ((intent != null) && (intent.resolveActivity(packageManager) != null))
                        startActivity(intent);
                }
                return true;
            }
            default:
                return false;
        }

        if (fragment != null)
            fragment.showSegmentInformation(service);

        return true;
    }

    @Override
    public void onUserVisibleHintChanged(boolean visible)
    {
        super.onUserVisibleHintChanged(visible);

        // Labels refresh only when becoming visible with a view. The sleep timer schedule runs
        // either way, so it stops when hidden.
        View view = getView();
        if (visible && (view != null))
        {
            updateSegmentIndex();
            updateStatusTokens();
            updateSegmentDescription();
            updatePlaylistTitle();
        }

        scheduleSleepTimerUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment adds no options menu. Its only menu is the info button's context menu.
        setHasOptionsMenu(false);

        final Resources resources = getResources();
        final Configuration configuration = resources.getConfiguration();

        // Orientation and layout direction are captured once here. A configuration change
        // therefore recreates the fragment before new values apply.
        this.orientation = configuration.orientation;
        this.layoutDirection = configuration.getLayoutDirection();

        // The adapter is created with the child fragment manager, so segment pages are children of
        // this fragment. The observer stays registered until onDestroy.
        SegmentPagerAdapter adapter = this.segmentAdapter = new SegmentPagerAdapter(getChildFragmentManager(), null);
        adapter.registerDataSetObserver(this.adapterObserver);

        int debouncePeriod = resources.getInteger(R.integer.transport_update_position_text_debounce_period);
        this.debouncePeriod = (debouncePeriod == 0) ?
            Duration.ZERO : Duration.ofMillis(debouncePeriod);

        // Read through ResourcesCompat.getFloat, because the dimension resource stores a plain
        // float.
        this.maxRotation = ResourcesCompat.getFloat(resources, R.dimen.transport_rotation_absolute_page_button);
    }

    @Override
    public void onPress(DialControl control, MotionEvent event)
    {
        if (this.dial == null)
            return;

        refreshControls();
    }

    @Override
    public void onRangeChanged(DialControl control, int total, int max)
    {
        // Each range change of the dial produces a clock-tick haptic, with flags 0.
        control.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK, 0);

        // A snap offset of 0 disables the scale pulse. Otherwise the dial, the info button and the
        // segment progress bar, nulls removed, are handed with their indices to ScaleAnimator
        // between 1.0 and the offset.
        float offset = ResourcesCompat.getFloat(requireContext().getResources(),
            R.dimen.transport_dial_tracking_snap_scale_offset);

        if (offset != 0)
        {
            Stream.of(new View[] { control, this.infoButton, this.segmentProgressBar })
                .withoutNulls()
                .forEachIndexed(0, 1, new ScaleAnimator(this, 1.0F, offset));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the fragment manager adds the view to the container.
        return inflater.inflate(R.layout.fragment_transport, container, false);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Pairs with the registration in onCreate. The adapter is dropped only here, so it
        // survives view re-creation.
        this.segmentAdapter.unregisterDataSetObserver(this.adapterObserver);
        this.segmentAdapter = null;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if (this.callbacks != null)
        {
            // Removes exactly the listeners added in onViewCreated, which stops sheet events from
            // reaching a destroyed view.
            for (Object listener: this.listeners)
                this.callbacks.removeSheetCallback(listener);
        }

        Animator animator = this.pauseAnimator;
        // The animator loses its reference to the play/pause button. onViewCreated sets it again.
        if (animator != null)
            animator.setTarget(null);

        this.springAnimations.clear();

        // Cancel update requests.
        this.handler.removeCallbacksAndMessages(null);

        // Stops the favourite updates posted on adapter changes.
        this.cancelSignal.cancel();

        this.collapsedConstraints = null;
        this.baseConstraints = null;

        // Clears the click listeners of these views before the fields are set to null.
        View[] views = {
            this.sessionDurationText, this.segmentNextText,
            this.sleepTimerText, this.fastForwardButton,
            this.rewindButton, this.popSeekButton,
            this.sleepTimerText, this.infoButton, this.favoriteButton,
            this.commentsButton, this.queueButton
        };
        Stream.of(views).forEach(ViewClickClearer.INSTANCE);

        this.infoButton.setOnCreateContextMenuListener(null);
        this.dial.setOnInteractionListener(null);

        // Removes pagerCallback before the pager field is cleared, because the method needs the
        // pager reference.
        this.segmentPager.removeOnPageChangeListener(this.pagerCallback);

        // Removal uses the same SDK guard as registration in onViewCreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            Stream handles = Stream.of(new ImageView[] { this.handleStart, this.handleEnd }).withoutNulls();
            while (handles.iterator().hasNext())
                ((ImageView)handles.iterator().next()).removeOnLayoutChangeListener(this.handleLayoutListener);

            this.segmentPager.removeOnLayoutChangeListener(this.pagerLayoutListener);
        }

        // Releases every view reference. Methods that run after this point must check for null or
        // for getView first.
        this.rootLayout = null;
        this.tokenContainer = null;
        this.playlistTitleText = null;
        this.slotRangeText = null;
        this.descriptionText = null;
        this.sessionDurationText = null;
        this.sessionPositionText = null;
        this.sleepTimerText = null;
        this.stopButton = null;
        this.popSeekButton = null;
        this.rewindButton = null;
        this.fastForwardButton = null;
        this.playPauseButton = null;
        this.favoriteButton = null;
        this.infoButton = null;
        this.segmentProgressBar = null;
        this.dial = null;
        this.segmentIndexText = null;
        this.segmentNextText = null;
        this.segmentNowText = null;
        this.segmentPager = null;
        this.emptyDataView = null;
        this.queueButton = null;
        this.commentsButton = null;
        this.handleEnd = null;
        this.handleStart = null;
        this.quarterTopText = null;

        this.scaledViews = null;
        this.leftSlideViews = null;
        this.rightSlideViews = null;
    }

    /** Shows the extended controls. */
    public final Transition extendControlsEnter(boolean animated)
    {
        Transition transition = null;

        // No new layout is applied while a transition is running. applyConstraints sets
        // pendingUpdate in that case instead, so the transition-end handler can re-apply.
        if (this.transitionRunning)
            return null;

        // Show the date range of the current slot for live items.
        if (this.slotRangeText != null)
        {
            // Only live items show a range. The range is built from the slot's local date-times in
            // the system zone, converted to epoch milliseconds and formatted with abbreviated
            // fields and times.
            Range<LocalDateTime> slotRange = currentSlotRange();

            String text;
            if (slotRange != null)
            {
                MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();

                MediaDescriptionCompat item = (queueItem == null) ? null
                    : queueItem.getDescription();

                boolean live = (item != null) && MediaSessionCallback.hasArchiveAndEpisode(item);

                ZoneId zone = ZoneId.systemDefault();

                if (live)
                {
                    Context context = requireContext();

                    LocalDateTime lower = slotRange.getLower();
                    Objects.requireNonNull(lower);
                    long start = ZonedDateTime.of(lower, zone).toInstant().toEpochMilli();

                    LocalDateTime upper = slotRange.getUpper();
                    Objects.requireNonNull(upper);

                    text = DateUtils.formatDateRange(context, start, ZonedDateTime.of(upper, zone).toInstant().toEpochMilli(),
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);
                }
                else
                    text = null;
            }
            else
                text = null;

            this.slotRangeText.setText(text);
        }

        final Context context = requireContext();

        if (animated)
        {
            transition = TransitionInflater.from(context)
                .inflateTransition(R.transition.transport_extended_controls_enter)
                .addListener(new TransitionListenerAdapter()
                {
                    // The views switched to hardware layers for the length of the transition. They
                    // are captured when the listener is created, so every one of them must be
                    // non-null at that moment.
                    public final View[] views = {
                        sessionPositionText,
                        sessionDurationText,
                        popSeekButton,
                        rewindButton,
                        fastForwardButton,
                        stopButton,
                        favoriteButton,
                        infoButton,
                        segmentProgressBar
                    };

                    @Override
                    public void onTransitionStart(Transition started)
                    {
                        transitionRunning = true;

                        for (View view: this.views)
                            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onTransitionEnd(Transition ended)
                    {
                        transitionRunning = false;

                        for (View view: this.views)
                            view.setLayerType(View.LAYER_TYPE_NONE, null);

                        // When views changed during the transition and the controls are still
                        // extended, the deferred updates run now and the extended constraints are
                        // applied again without animation.
                        if (pendingUpdate && expanded && (getContext() != null))
                        {
                            // Refresh views with pending updates.
                            updateSegmentDescription();

                            BaseTransportFragment.PositionState state = getCurrentPositionState();
                            if (state != null)
                                updateSessionLabels(state.position, state.duration);

                            refreshCurrentSegment(TransportFragment.this);
                            updateStatusTokens();
                            updateSleepTimerText();

                            extendControlsEnter(false);
                        }

                        // Reset even when no refresh ran, so a stale flag cannot trigger a refresh
                        // after a later transition.
                        pendingUpdate = false;
                    }
                });

            // The transition targets only the managed views.
            IntStream ids = IntStream.of(this.constraintIds);
            while (ids.iterator().hasNext())
                transition.addTarget(ids.iterator().nextInt());

            TransitionManager.beginDelayedTransition(this.rootLayout, transition);
        }

        // While the pager is busy the action buttons stay hidden, because extendedView is false.
        // wasExpanded records that case, and updateEnabledState keeps the dial active because of
        // it.
        boolean busy = isPagerBusy();

        applyConstraints2(new ConstraintSet(), !busy).applyTo(this.rootLayout);

        this.wasExpanded = busy;
        // setExpandedState also refreshes the enabled state and the dial's segment layers.
        setExpandedState(true);

        return transition;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        this.callbacks = null;
    }

    /** Returns the day range of the current slot. */
    public final Range<LocalDateTime> currentSlotRange()
    {
        // Computed once and cached. updateCurrentQueueId and onTransportChanged reset the cache so
        // the next call rebuilds it. It stays null while the host has no current entry.
        if (this.currentSlotRange == null)
        {
            TransportHost controller = this.carousel;
            ScheduleLoader.Slot item = (controller == null) ? null : controller.currentEntry();

            if (item != null)
            {
                ZoneId zone = ZoneId.systemDefault();

                Instant lower = item.timeRange.getLower();
                Objects.requireNonNull(lower);
                // Each instant is converted to a local date-time in the system default zone.
                LocalDateTime start = LocalDateTime.from(ZonedDateTime.ofInstant(lower, zone));

                Instant upper = item.timeRange.getUpper();
                Objects.requireNonNull(upper);

                // Both slot bounds are converted in the zone from ZoneId.systemDefault(). Either bound being
                // null throws.
                this.currentSlotRange = Range.create(start, LocalDateTime.from(ZonedDateTime.ofInstant(upper, zone)));
            }
        }

        return this.currentSlotRange;
    }

    /** Returns the format used for the segment chronology text views. */
    public final TimeFormat segmentDurationFormat(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The stored value is a TimeFormat ordinal, read with default 0. Reordering TimeFormat
        // would change the meaning of values already stored.
        int ordinal = prefs.getInt(PREFS_TRANSPORT_SEGMENT_DURATION_FORMAT, 0);
        return TimeFormat.values()[Math.max(0, Math.min(3, ordinal))];
    }

    /** Returns the format used for the session chronology text views. */
    public final TimeFormat sessionDurationFormat(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Uses the session key, independent of the segment format, so the two label groups can be
        // toggled separately.
        int ordinal = prefs.getInt(PREFS_TRANSPORT_SESSION_DURATION_FORMAT, 0);
        return TimeFormat.values()[Math.max(0, Math.min(3, ordinal))];
    }

    /** Schedules hiding the extended controls, if they are shown. */
    public final void scheduleHideExtendedControls(boolean delayed, boolean fade)
    {
        if (!this.expanded)
            return;

        // Any earlier hide request is dropped, so only the latest one runs. arg1 is 1 when the
        // hide should fade.
        this.handler.removeMessages(HandlerMessage.HIDE_EXTENDED_CONTROLS_NOW.ordinal());
        Message message = this.handler.obtainMessage(
            HandlerMessage.HIDE_EXTENDED_CONTROLS_NOW.ordinal(),
            fade ? 1 : 0, 0
        );

        if (delayed)
        {
            // A delayed hide waits for the integer resource in milliseconds. A non-delayed hide
            // still goes through the handler rather than hiding synchronously.
            long delay = getResources().getInteger(R.integer.transport_extended_controls_visible_duration);
            this.handler.sendMessageDelayed(message, delay);
        }
        else
            message.sendToTarget();
    }

    /**
     * Applies the current constraints, or defers them while a transition runs.
     */
    public final void applyConstraints()
    {
        // Extended mode rebuilds the extended set through extendControlsEnter, because
        // baseConstraints alone would collapse the layout. Both modes only mark pendingUpdate
        // while a transition runs, and the transition-end listener completes the work.
        if (this.expanded)
        {
            if (!this.transitionRunning)
            {
                extendControlsEnter(false);
                return;
            }
            this.pendingUpdate = true;
            return;
        }

        if (this.transitionRunning)
        {
            this.pendingUpdate = true;
            return;
        }

        ConstraintSet constraints = this.baseConstraints;
        if (constraints != null)
        {
            ConstraintLayout layout = this.rootLayout;
            if (layout != null)
                constraints.applyTo(layout);
        }
    }

    @Override
    public void updateCurrentQueueId()
    {
        super.updateCurrentQueueId();

        // The queue item changed, so the cached slot range is dropped and currentSlotRange
        // recomputes it on its next call.
        this.currentSlotRange = null;

        if (this.visibleToUser && (getView() != null))
        {
            updateStatusTokens();
            updateSegmentDescription();
            updatePlaylistTitle();
        }
    }

    /**
     * Builds the constraints of the extended controls on top of the base constraints.
     */
    public final ConstraintSet applyConstraints2(ConstraintSet constraints, boolean extendedView)
    {
        // Every extended set starts as a copy of baseConstraints, so visibility already recorded
        // there carries over.
        constraints.clone(this.baseConstraints);

        int orientation = this.orientation;
        // Landscape uses a small variant: the session position wraps, the playlist title is shown
        // between the tokens' top and bottom, the slot range hangs from the end guideline, and the
        // stop button is shown. Undefined orientation is handled like portrait. Any other value
        // throws IllegalStateException.
        if ((orientation != Configuration.ORIENTATION_UNDEFINED) && (orientation != Configuration.ORIENTATION_PORTRAIT))
        {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE)
                throw new IllegalStateException();

            getResources();

            constraints.clone(this.baseConstraints);
            // -2 is ConstraintSet.WRAP_CONTENT. The side numbers follow ConstraintSet: 1 left, 2
            // right, 3 top, 4 bottom, 5 baseline, 6 start, 7 end.
            constraints.constrainWidth(this.sessionPositionText.getId(), -2);

            int playlistTitleId = this.playlistTitleText.getId();
            int tokenId = this.tokenContainer.getId();

            constraints.setVisibility(playlistTitleId, View.VISIBLE);
            constraints.connect(playlistTitleId, 3, tokenId, 3);
            constraints.connect(playlistTitleId, 4, tokenId, 4);
            constraints.connect(tokenId, 6, playlistTitleId, 7);

            int slotRangeId = this.slotRangeText.getId();
            constraints.clear(slotRangeId, 6);
            constraints.connect(slotRangeId, 7, R.id.guideline_end, 7);

            Iterator buttons = Stream.of(new ImageButton[] { this.stopButton }).iterator();
            while (buttons.hasNext())
                constraints.setVisibility(((ImageButton)buttons.next()).getId(), View.VISIBLE);

            return constraints;
        }

        final Resources resources = getResources();

        constraints.clone(this.baseConstraints);

        int dialId = this.dial.getId();
        int pagerId = this.segmentPager.getId();
        int tokenId = this.tokenContainer.getId();
        int sessionPositionId = this.sessionPositionText.getId();
        int sessionDurationId = this.sessionDurationText.getId();

        // Portrait places the session position between the start guideline and the duration label,
        // below the tokens and above the dial.
        constraints.constrainWidth(sessionPositionId, -2);
        constraints.connect(sessionPositionId, 6, R.id.guideline_start, 6);
        constraints.connect(sessionPositionId, 7, sessionDurationId, 6);
        constraints.connect(sessionPositionId, 3, tokenId, 4);
        constraints.connect(sessionPositionId, 4, dialId, 3);

        // In left-to-right layouts the position label takes the position rotation and the duration
        // label the duration rotation. Right-to-left layouts swap the two.
        float rotation = ResourcesCompat.getFloat(resources, (this.layoutDirection == View.LAYOUT_DIRECTION_LTR) ?
            R.dimen.transport_rotation_session_position : R.dimen.transport_rotation_session_duration);
        constraints.setRotation(sessionPositionId, rotation);

        float scale = ResourcesCompat.getFloat(resources, R.dimen.transport_scale_session_position);
        constraints.setScaleX(sessionPositionId, scale);
        constraints.setScaleY(sessionPositionId, scale);

        // The duration label chains from the position label's end to the end guideline and shares
        // its baseline, so both labels align on one text line.
        constraints.setMargin(sessionDurationId, 6, 0);
        constraints.connect(sessionDurationId, 6, sessionPositionId, 7);
        constraints.connect(sessionDurationId, 7, R.id.guideline_end, 7);
        constraints.connect(sessionDurationId, 5, sessionPositionId, 5);

        scale = ResourcesCompat.getFloat(resources, R.dimen.transport_scale_session_duration);
        constraints.setScaleX(sessionDurationId, scale);
        constraints.setScaleY(sessionDurationId, scale);

        rotation = ResourcesCompat.getFloat(resources, (this.layoutDirection == View.LAYOUT_DIRECTION_RTL) ?
            R.dimen.transport_rotation_session_position : R.dimen.transport_rotation_session_duration);
        constraints.setRotation(sessionDurationId, rotation);

        // The token field spans to the end guideline.
        constraints.connect(tokenId, 7, R.id.guideline_end, 7);

        int playlistTitleId = this.playlistTitleText.getId();
        constraints.setVisibility(playlistTitleId, View.VISIBLE);
        // The playlist title fills the space from the start guideline up to the tokens, and the
        // sleep timer follows right after the title.
        constraints.connect(playlistTitleId, 7, tokenId, 6);
        constraints.connect(playlistTitleId, 6, R.id.guideline_start, 6);

        constraints.connect(this.sleepTimerText.getId(), 6, playlistTitleId, 7);

        int slotRangeId = this.slotRangeText.getId();
        constraints.clear(slotRangeId, 6);
        constraints.connect(slotRangeId, 7, R.id.guideline_end, 7);

        TextView description = this.descriptionText;
        if (description != null)
        {
            int descriptionId = description.getId();

            // The description is collapsed to scale 0 and made invisible, with its bottom pinned
            // to the tokens' top. The transition then animates it out of view.
            constraints.setVisibility(descriptionId, View.INVISIBLE);
            constraints.setScaleX(descriptionId, 0.0F);
            constraints.setScaleY(descriptionId, 0.0F);
            constraints.clear(descriptionId, 3);
            constraints.connect(descriptionId, 4, tokenId, 3);
            constraints.constrainHeight(descriptionId, -2);
        }

        int margin = resources.getDimensionPixelSize(R.dimen.margin_extra_dense);

        // Move the page buttons outside of the parent.
        int commentsId = this.commentsButton.getId();
        // Side 2 (right) of the comments button goes to side 1 (left) of the parent, id 0, and the
        // queue button mirrors this. The margin keeps a dense gap outside the parent.
        constraints.clear(commentsId, 1);
        constraints.connect(commentsId, 2, 0, 1);
        constraints.setMargin(commentsId, 2, margin);

        int queueId = this.queueButton.getId();
        constraints.clear(queueId, 2);
        constraints.connect(queueId, 1, 0, 2);
        constraints.setMargin(queueId, 1, margin);

        Iterator texts = Stream.of(new TextView[] { this.quarterTopText }).withoutNulls().iterator();
        while (texts.hasNext())
        {
            int id = ((TextView)texts.next()).getId();

            constraints.setVisibility(id, View.VISIBLE);
            constraints.setTranslationX(id, 0.0F);
            constraints.setTranslationY(id, 0.0F);
            constraints.setScaleX(id, 1.0F);
            constraints.setScaleY(id, 1.0F);
        }

        // The current-segment label is anchored to the start guideline only, because its end
        // constraint is cleared.
        int segmentNowId = this.segmentNowText.getId();
        constraints.clear(segmentNowId, 7);
        constraints.connect(segmentNowId, 6, R.id.guideline_start, 6);

        int segmentIndexId = this.segmentIndexText.getId();
        // The index label is hidden and aligned with the pager's top instead of its bottom.
        constraints.setVisibility(segmentIndexId, View.INVISIBLE);
        constraints.clear(segmentIndexId, 4);
        constraints.connect(segmentIndexId, 3, pagerId, 3);

        // Only a non-busy extended view shows the action buttons at full scale. At the same time
        // the info button, progress bar and favorite button shrink to scale 0 at alpha 0.5.
        if (extendedView)
        {
            // Show the action buttons.
            Iterator shown = Stream.of(new ImageButton[] {
                this.stopButton, this.fastForwardButton, this.rewindButton, this.popSeekButton
            }).iterator();
            while (shown.hasNext())
            {
                int id = ((ImageButton)shown.next()).getId();

                constraints.setVisibility(id, View.VISIBLE);
                constraints.setScaleX(id, 1.0F);
                constraints.setScaleY(id, 1.0F);
            }

            // Hide these views by scaling them down.
            Iterator hidden = Stream.of(new View[] {
                this.infoButton, this.segmentProgressBar, this.favoriteButton
            }).iterator();
            while (hidden.hasNext())
            {
                int id = ((View)hidden.next()).getId();

                constraints.setVisibility(id, View.INVISIBLE);
                constraints.setScaleX(id, 0.0F);
                constraints.setScaleY(id, 0.0F);
                constraints.setAlpha(id, 0.5F);
            }
        }

        return constraints;
    }

    @Override
    public void onRelease(DialControl control, MotionEvent event)
    {
        if (this.dial == null)
            return;

        // Seeks to the raw progress value, in seconds, without debounce, so the release lands on
        // the exact final position.
        refreshControls();

        requestSeek(Duration.ofSeconds(control.rawValue(android.R.id.progress)), BaseTransportFragment.UpdateMode.NONE);
    }

    /** Hides the extended controls. */
    public final Transition hideExtendedControls(boolean animated)
    {
        Transition transition = null;

        // Exiting is also refused during a transition. The exit listener re-runs this method when
        // a deferred update needs it.
        if (this.transitionRunning)
            return null;

        // Remove all delayed requests in advance.
        this.handler.removeMessages(HandlerMessage.HIDE_EXTENDED_CONTROLS_NOW.ordinal());

        if (animated)
        {
            final Context context = requireContext();

            transition = TransitionInflater.from(context)
                .inflateTransition(R.transition.transport_extended_controls_exit)
                .addListener(new TransitionListenerAdapter()
                {
                    public final View[] views = {
                        sessionPositionText,
                        sessionDurationText,
                        popSeekButton,
                        rewindButton,
                        fastForwardButton,
                        stopButton,
                        favoriteButton,
                        infoButton,
                        segmentProgressBar
                    };

                    @Override
                    public void onTransitionStart(Transition started)
                    {
                        transitionRunning = true;

                        for (View view: this.views)
                            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }

                    @Override
                    public void onTransitionEnd(Transition ended)
                    {
                        transitionRunning = false;

                        for (View view: this.views)
                            view.setLayerType(View.LAYER_TYPE_NONE, null);

                        // When updates were deferred and the controls are still collapsed, the
                        // views refresh and the exit is applied again with animation.
                        if (pendingUpdate && !expanded && (getContext() != null))
                        {
                            // Refresh views with pending updates.
                            updateSegmentDescription();

                            BaseTransportFragment.PositionState state = getCurrentPositionState();
                            if (state != null)
                                updateSessionLabels(state.position, state.duration);

                            refreshCurrentSegment(TransportFragment.this);
                            updateStatusTokens();

                            hideExtendedControls(true);
                        }

                        pendingUpdate = false;
                    }
                });

            IntStream ids = IntStream.of(this.constraintIds);
            while (ids.iterator().hasNext())
                transition.addTarget(ids.iterator().nextInt());

            TransitionManager.beginDelayedTransition(this.rootLayout, transition);
        }

        // Collapsing applies baseConstraints directly. wasExpanded records whether the pager was
        // busy at that moment.
        this.baseConstraints.applyTo(this.rootLayout);
        this.wasExpanded = isPagerBusy();

        setExpandedState(false);

        return transition;
    }

    /** Rewinds or fast forwards depending on the touched half of the dial. */
    @Override
    @SuppressLint("RtlHardcoded")
    public boolean onTouchMove(DialControl control, MotionEvent event)
    {
        // Swipes on a disabled dial, or after the view is gone, are not consumed.
        if ((this.dial == null) || !control.isEnabled())
            return false;

        // The left half rewinds and the right half fast-forwards. The half width uses integer
        // division, so for a width of 301 the split falls at x < 150.
        boolean rewinding = event.getX() < (control.getWidth() / 2);

        long required = rewinding ? PlaybackStateCompat.ACTION_REWIND : PlaybackStateCompat.ACTION_FAST_FORWARD;
        PlaybackStateCompat playbackState = getPlaybackState();

        // The matching action must be present in the playback state. Without a state the actions
        // count as 0 and the swipe is ignored.
        if ((required & ((playbackState == null) ? 0L : playbackState.getActions())) == 0)
            return false;

        final int animatorId = rewinding ?
            R.animator.dial_rewind :
            R.animator.dial_fast_forward;

        Animator animator = AnimatorInflater.loadAnimator(requireContext(), animatorId);
        animator.setTarget(this.dial);

        final boolean left = rewinding;
        // The seek runs when the dial animation ends, not when it starts.
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (left)
                    rewind();
                else
                    fastForward();
            }
        });
        animator.start();

        return true;
    }

    /** Updates the state of the extended mode according to the specified value. */
    public final void setExpandedState(boolean expanded)
    {
        this.expanded = expanded;

        TextView nowText = this.segmentNowText;
        if ((nowText != null) && (this.segmentNextText != null))
        {
            // Chronology icons show only in extended mode. Collapsing sets both resource ids to 0,
            // which removes the icons.
            int startIcon = expanded ? this.segmentNowIconResId : 0;
            int endIcon = expanded ? this.segmentNextIconResId : 0;

            nowText.setCompoundDrawablesRelativeWithIntrinsicBounds(startIcon, 0, 0, 0);
            this.segmentNextText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, endIcon, 0);

            if (expanded)
            {
                Context context = requireContext();
                ColorStateList list;

                // A tint resource id of 0 falls back to the theme accent for the now label and to
                // the label's own text colors for the next label.
                int tint = this.segmentNowIconTintResId;
                if (tint != 0)
                    list = ContextCompat.getColorStateList(context, tint);
                else
                {
                    TypedArray array = context.obtainStyledAttributes(new int[] {
                        android.R.attr.colorAccent
                    });

                    try
                    {
                        list = array.getColorStateList(0);
                    }
                    finally
                    {
                        array.recycle();
                    }
                }

                ViewUtils2.tintCompoundDrawables(this.segmentNowText, list);

                tint = this.segmentNextIconTintResId;
                list = (tint == 0) ?
                    this.segmentNextText.getTextColors() :
                    ContextCompat.getColorStateList(context, tint);

                ViewUtils2.tintCompoundDrawables(this.segmentNextText, list);
            }
        }

        // Refresh the enabled state.
        PlaybackStateCompat state = getPlaybackState();
        // Re-evaluated because the dial's activation depends on expanded. Without a playback
        // state, no actions and no custom actions are assumed.
        updateEnabledState(
            (state == null) ? 0L : state.getActions(),
            (state == null) ? Collections.<PlaybackStateCompat.CustomAction>emptyList() : state.getCustomActions()
        );

        DialControl dial = this.dial;
        if (dial != null)
        {
            // Hide the segment layers of the dial in extended mode.
            int alpha = expanded ? 0 : 255;

            // The two segment layers of the dial are hidden with alpha 0 in extended mode and
            // fully opaque otherwise. The dial is invalidated only when an alpha actually changes.
            final int[] progressLayers = {
                R.id.active_queue_item_progress,
                R.id.active_queue_item_duration
            };

            if (dial.progressDrawable != null)
            {
                for (int layerId: progressLayers)
                {
                    Drawable progressDrawable = dial.progressDrawable;
                    Drawable drawable = (progressDrawable instanceof LayerDrawable) ?
                        ((LayerDrawable)progressDrawable).findDrawableByLayerId(layerId) : null;

                    if ((drawable != null) && (drawable.getAlpha() != alpha))
                    {
                        drawable.setAlpha(alpha);
                        dial.invalidate();
                    }
                }
            }
        }
    }

    /**
     * Updates the alpha values of the segment pages around the current page.
     * @param position The position of the current page.
     * @param positionOffset The extent of displacement of the current page.
     */
    public final void updateSegmentAlpha(int position, float positionOffset)
    {
        int count = this.segmentAdapter.getCount();

        // Covers the page before the current one up to two pages after it, stopping at the last
        // page. Negative indices yield no fragment.
        for (int i = position - 1; (i <= (position + 2)) && (i < count); ++i)
        {
            TransportSegmentFragment fragment = (i < 0) ? null : (TransportSegmentFragment)this.segmentAdapter.getFragment(i);

            if (fragment != null)
            {
                ViewGroup pager = this.segmentPager;
                float alpha;

                // Pages before the current one are opaque. The current page uses the scroll
                // offset, and later pages use i - position - offset clamped to 0..1. A disabled or
                // missing pager makes every page transparent.
                if ((pager != null) && pager.isEnabled())
                {
                    if (i < position)
                        alpha = 1;
                    else if (i == position)
                        alpha = positionOffset;
                    else
                        alpha = Math.max(0, Math.min(1, (i - position - positionOffset)));
                }
                else
                    alpha = 0;

                // Quantize.
                float factor = (int)(alpha / 0.2f) * 0.2f;
                if (fragment.position != factor)
                {
                    fragment.position = factor;
                    alpha = Math.abs(factor);

                    View card = fragment.card;
                    if (card != null)
                        card.setAlpha(alpha);

                    View content = fragment.content;
                    if (content != null)
                        content.setAlpha(alpha);
                }
            }
        }
    }

    @Override
    public void onPlaybackStateUpdated(PlaybackStateCompat playbackState)
    {
        super.onPlaybackStateUpdated(playbackState);

        if (!this.visibleToUser || (getView() == null))
            return;

        // With no state and no seek-to action there is no position to show, so the position label
        // is removed from the layout.
        boolean missing = (playbackState.getState() == PlaybackStateCompat.STATE_NONE) &&
            ((playbackState.getActions() & PlaybackStateCompat.ACTION_SEEK_TO) == 0);

        this.baseConstraints.setVisibility(this.sessionPositionText.getId(), missing ? View.GONE : View.VISIBLE);

        applyConstraints();
        updateStatusTokens();

        Bundle extras = playbackState.getExtras();

        if (this.dial != null)
        {
            float speed = extras.getFloat(PlaybackStates.EXTRA_SPEED, 1.0F);

            // Tilt the dial proportionally to the pitch and speed difference from normal.
            float pitchDeg = (extras.getFloat("EXO_PITCH", 1.0F) - 1.0F) * 15.0F;
            float speedDeg = (speed - 1.0F) * 8.0F;

            if ((this.dial.getRotationX() != pitchDeg) || (this.dial.getRotationY() != speedDeg))
            {
                this.dial.setLayerType(View.LAYER_TYPE_NONE, null);
                this.dial.animate()
                    .withLayer()
                    .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .rotationX(pitchDeg)
                    .rotationY(speedDeg)
                    .start();
            }
        }

        final String timestampKey = PlaybackStates.EXTRA_SLEEP_TIMER_END;
        // The extra holds epoch seconds, and its absence means no timer. Only an actual change
        // reschedules the periodic update.
        Instant sleepTimer = extras.containsKey(timestampKey) ? Instant.ofEpochSecond(extras.getLong(timestampKey)) : null;

        if (!Objects.equals(sleepTimer, this.sleepTimer))
        {
            this.sleepTimer = sleepTimer;
            scheduleSleepTimerUpdate();
        }

        // The seek durations are taken as absolute values. When no icon fits a duration, resource
        // 0 clears the button's image.
        SeekIcons.Replay mode = SeekIcons.Replay.forDuration(
            Duration.ofMillis(AppHelpers.getBundleLong(extras, PlaybackStates.EXTRA_SEEK_BACK_DURATION)).abs());
        this.rewindButton.setImageResource((mode == null) ? 0 : mode.iconRes);

        mode = SeekIcons.Replay.forDuration(
            Duration.ofMillis(AppHelpers.getBundleLong(extras, PlaybackStates.EXTRA_SEEK_FORWARD_DURATION)).abs());
        this.fastForwardButton.setImageResource((mode != null) ? mode.fastForwardIcon : 0);
    }

    /** Updates the dial layers showing the current segment within a 12 hour clock face. */
    public final void updateDialLayers(Duration position, Duration duration, boolean animate)
    {
        int progress;
        int start;
        int end;

        // Without a duration, all three layer values are 0.
        if (duration == null)
        {
            progress = 0;
            start = 0;
            end = 0;
        }
        else
        {
            long durationValue = duration.getSeconds();
            // The dial maximum is the duration in whole seconds, capped at Integer.MAX_VALUE.
            int max = (int)Math.min(durationValue, Integer.MAX_VALUE);
            this.dial.setMax(max);

            long halfDay = TimeUnit.HOURS.toSeconds(12L);
            // Values are scaled so that 12 hours fill the dial. For example a 3-hour duration
            // gives max 10800 and scale 0.25, so a position of 1 hour becomes 900 and the end
            // becomes 2700.
            float scale = (float)max / halfDay;

            progress = (int)(position.getSeconds() * scale);
            end = (int)(durationValue * scale);

            Range<LocalDateTime> range = currentSlotRange();
            LocalTime time = (range == null) ? null : range.getLower().toLocalTime();

            // The layers start at the slot's local start time on a 12-hour face. With the example
            // above, a 14:00 start gives 50400 % 43200 = 7200, times 0.25, which is 1800. Without
            // a slot range they start at 0.
            start = (time == null) ? 0 : (int)(time.toSecondOfDay() % halfDay * scale);
        }

        this.dial.setLevelFor(start, R.id.active_queue_item_progress);
        this.dial.setLevelFor(start, R.id.active_queue_item_duration);
        // Only the progress layer animates. The duration layer end is set without animation.
        this.dial.setValueInternal(progress, animate, false, R.id.active_queue_item_progress);
        this.dial.setValueInternal(end, false, false, R.id.active_queue_item_duration);
    }

    /**
     * Schedules an update of the chronology text views.
     * @param position The position of the session.
     * @param duration The duration of the session.
     * @param updateMode The update mode.
     */
    public final void scheduleDialUpdate(Duration position, Duration duration, BaseTransportFragment.UpdateMode updateMode)
    {
        // Replaces any queued chronology update, so only the newest position and duration are
        // shown.
        this.handler.removeMessages(HandlerMessage.UPDATE_CHRONOLOGY_TEXT_VIEWS_NOW.ordinal());

        Message message = this.handler.obtainMessage(
            HandlerMessage.UPDATE_CHRONOLOGY_TEXT_VIEWS_NOW.ordinal(),
            new HandlerMessage.MessagePayload(position, duration)
        );

        // NONE sends at once and DEBOUNCE waits debouncePeriod. Any other mode throws
        // IllegalArgumentException.
        switch (updateMode)
        {
            case NONE:
                this.handler.sendMessage(message);
                break;
            case DEBOUNCE:
                this.handler.sendMessageDelayed(message, this.debouncePeriod.toMillis());
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /** Updates the description of the current show. */
    public final void updateSegmentDescription()
    {
        // Skipped during transitions, before onViewCreated, and when the layout has no description
        // view. After a transition, the end listener calls this again when pendingUpdate is set.
        if (this.transitionRunning || (this.baseConstraints == null) || (this.descriptionText == null))
            return;

        TransportHost controller = this.carousel;
        ScheduleLoader.Slot current = (controller == null) ? null : controller.currentEntry();

        // The slot's show description takes precedence over the queue item's description.
        CharSequence text = (current == null || current.show == null) ? null : current.show.description;

        if (text == null)
        {
            MediaSessionCompat.QueueItem item = getCurrentQueueItem();
            MediaDescriptionCompat description = (item == null) ? null
                : item.getDescription();

            if (description != null)
                text = description.getDescription();
        }

        boolean empty = TextUtils.isEmpty(text);

        // Empty text falls back to the home caption. Other text is parsed as HTML with flags 0.
        CharSequence displayed = empty ?
            getText(R.string.caption_home) : HtmlCompat.fromHtml(text.toString(), 0);

        // Visibility and constraints are touched only when the text actually changed, which avoids
        // re-applying the layout on every refresh.
        if (ViewUtils2.setTextIfChanged(this.descriptionText, displayed))
        {
            int visibility = TextUtils.isEmpty(displayed) ? View.GONE : View.VISIBLE;
            this.baseConstraints.setVisibility(this.descriptionText.getId(), visibility);

            applyConstraints();
        }
    }

    /** Sets the progress and secondary progress of the dial, scaled to fit an int range. */
    public final void updateDialProgress(Duration position, Duration bufferedPosition, Duration duration, boolean animate)
    {
        // A null duration becomes Integer.MAX_VALUE, so the dial still has a maximum. A zero
        // duration sets max 0 and returns without setting progress.
        long end = (duration == null) ? Integer.MAX_VALUE : duration.getSeconds();
        int maximum = (int)Math.min(end, Integer.MAX_VALUE);

        this.dial.setMax(maximum);
        if (maximum == 0)
            return;

        // A buffered position behind the playback position is raised to it, so the secondary bar
        // never trails the thumb.
        if ((bufferedPosition != null) && (bufferedPosition.compareTo(position) < 0))
            bufferedPosition = position;

        Integer buffered = null;
        int progress;

        // Durations that fit an int use seconds directly. Larger ones are scaled into the int
        // range, for example a position at half of the duration lands at half of
        // Integer.MAX_VALUE.
        if (end <= maximum)
        {
            progress = (int)Math.min(position.getSeconds(), Integer.MAX_VALUE);
            if (bufferedPosition != null)
                buffered = (int)Math.min(bufferedPosition.getSeconds(), Integer.MAX_VALUE);
        }
        else
        {
            // Represent a scaled progress value.
            float scale = maximum;
            float value = position.getSeconds();
            float total = end;

            progress = (int)(value / total * scale);
            if (bufferedPosition != null)
                buffered = (int)(bufferedPosition.getSeconds() / total * scale);
        }

        this.dial.setValueInternal(progress, animate, false, android.R.id.progress);

        // A null buffered position leaves the secondary progress untouched.
        if (bufferedPosition != null)
            this.dial.setValueInternal(buffered, animate, false, android.R.id.secondaryProgress);
    }

    /** Starts a query of the playlist title, or clears the title if the item is no playlist entry. */
    public final PlaylistTitleLoader updatePlaylistTitle()
    {
        MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();

        MediaDescriptionCompat item = (queueItem == null) ? null
            : queueItem.getDescription();

        Uri uri = (item == null) ? null : item.getMediaUri();

        // Only media URIs that the content provider matches as a playlist entry item start a
        // query. Anything else, including no URI, clears the title and returns null.
        if ((uri != null) &&
            (WFMUContentProvider.UriType.fromCode(WFMUContentProvider.URI_MATCHER.match(uri)) ==
                WFMUContentProvider.UriType.PLAYLIST_ENTRIES_ITEM))
        {
            long id = ContentUris.parseId(uri);

            PlaylistTitleLoader loader = new PlaylistTitleLoader(requireContext());
            // The loader reports back through the handler under the playlist-title message, so its
            // result reaches the UI on the handler's thread.
            loader.setCallback(this.handler, HandlerMessage.ON_POST_EXECUTE_QUERY_PLAYLIST_TITLE.ordinal());

            return (PlaylistTitleLoader)loader.execute(new Long[] { id });
        }

        TextView title = this.playlistTitleText;
        if (title != null)
            title.setText(null);

        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Only the values gathered in savedState, currently the playing flag, are written to the
        // outgoing bundle.
        outState.putAll(this.savedState);
    }

    /**
     * Updates the chronology labels of the current segment.
     */
    public final void updateSegmentLabels(Duration position)
    {
        // Labels are not changed during a transition. The transition-end listener refreshes them
        // when pendingUpdate is set.
        if (this.transitionRunning)
            return;

        final int cur = this.segmentPager.getCurrentItem();
        final int count = this.segmentAdapter.getCount();

        String nowChronology = null;
        String nextChronology = null;

        int nowIconResId;
        int nowIconColorId;
        int nextIconResId;
        int nextIconColorId;

        // With no valid current page, both labels and all icon ids end up empty or 0.
        if ((cur >= 0) && (cur < count))
        {
            final Context context = requireContext();
            Bundle item = this.segmentAdapter.getBundle(cur);

            // The start offset is in milliseconds from the host's current range. For example a
            // range of 1:00:00 and an offset of 600000 give a start of 1:10:00.
            long startOffset = item.getLong(MediaSessionCallback.SEGMENTS_VALUE_START_OFFSET);

            TransportHost controller = this.carousel;
            Duration base = (controller == null) ? Duration.ZERO : controller.getCurrentRange();

            ChronoUnit millis = ChronoUnit.MILLIS;
            // The segment start is the controller position plus the segment's start offset in
            // milliseconds. Without a controller, Duration.ZERO is used as the base.
            Duration start = base.plus(startOffset, millis);

            this.timeBuilder.setLength(0);
            DurationFormat.appendDuration(this.timeBuilder, start, DurationFormat.DurationStyle.NUMERIC, context);
            String startChronology = this.timeBuilder.toString();

            // The duration is used only when it is stored as a Long. Otherwise there is no next
            // label and no next icon.
            Object value = item.get(MediaSessionCallback.SEGMENTS_DURATION);
            Long duration = (value instanceof Long) ? (Long)value : null;

            if (duration != null)
            {
                Duration end = start.plus(duration, millis);

                // For example, with start 1:10:00, a duration of 300000 ms and position 1:12:00:
                // POSITION shows the end 1:15:00, DURATION shows 5 minutes in the medium style,
                // and REMAINING formats the negated remaining 3 minutes.
                switch (segmentDurationFormat(context))
                {
                    case POSITION:
                        this.timeBuilder.setLength(0);
                        DurationFormat.appendDuration(this.timeBuilder, end, DurationFormat.DurationStyle.NUMERIC, context);
                        nextChronology = this.timeBuilder.toString();
                        break;
                    case DURATION:
                        this.timeBuilder.setLength(0);
                        DurationFormat.appendDuration(this.timeBuilder, Duration.ofMillis(duration), DurationFormat.DurationStyle.MEDIUM, context);
                        nextChronology = this.timeBuilder.toString();
                        break;
                    case REMAINING:
                        Duration remaining = end.minus(position);

                        this.timeBuilder.setLength(0);
                        DurationFormat.appendDuration(this.timeBuilder, remaining.negated(), DurationFormat.DurationStyle.NUMERIC, context);
                        nextChronology = this.timeBuilder.toString();
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }

            ContentValues values = (ContentValues)item.getParcelable(MediaSessionCallback.SEGMENTS_VALUES);
            SegmentColumns setBreakColumn = SegmentColumns.SET_BREAK;
            boolean setBreak = CursorUtils.getAsBooleanOr(values, setBreakColumn.columnName(), Boolean.FALSE);

            // The now icon follows the current segment's set-break flag. The next icon starts as
            // the set-break icon and becomes the default icon when the following segment is not a
            // set break. Without a next label or a following segment, the next icon is 0.
            nextIconResId = R.drawable.ic_landmark_dial_set_break_checked_8dp;
            nowIconResId = setBreak ? R.drawable.ic_landmark_dial_set_break_checked_8dp
                : R.drawable.ic_landmark_dial_default_checked_8dp;
            nextIconColorId = R.color.token_set_break;
            nowIconColorId = setBreak ? R.color.token_set_break : 0;

            if ((nextChronology != null) && ((cur + 1) < count))
            {
                boolean nextBreak = CursorUtils.getAsBooleanOr(
                    (ContentValues)this.segmentAdapter.getBundle(cur + 1).getParcelable(MediaSessionCallback.SEGMENTS_VALUES),
                    setBreakColumn.columnName(), Boolean.FALSE);

                if (!nextBreak)
                {
                    nextIconResId = R.drawable.ic_landmark_dial_default_checked_8dp;
                    nextIconColorId = 0;
                }
            }
            else
            {
                nextIconResId = 0;
                nextIconColorId = 0;
            }

            nowChronology = startChronology;
        }
        else
        {
            nowIconColorId = 0;
            nextIconResId = 0;
            nowIconResId = 0;
            nextIconColorId = 0;
        }

        // An empty now label stays INVISIBLE and keeps its space. An empty next label becomes GONE
        // and gives its space up.
        this.segmentNowText.setVisibility(TextUtils.isEmpty(nowChronology) ? View.INVISIBLE : View.VISIBLE);
        this.segmentNextText.setVisibility(TextUtils.isEmpty(nextChronology) ? View.GONE : View.VISIBLE);

        // The resulting visibility is copied into baseConstraints, so re-applying the base set
        // keeps it.
        if (this.baseConstraints != null)
        {
            TextView[] views = { this.segmentNowText, this.segmentNextText };

            for (TextView view: views)
                this.baseConstraints.setVisibility(view.getId(), view.getVisibility());
        }

        ViewUtils2.setTextIfChanged(this.segmentNowText, nowChronology);
        ViewUtils2.setTextIfChanged(this.segmentNextText, nextChronology);

        // Stored only. setExpandedState applies these icons and tints the next time it runs.
        this.segmentNowIconResId = nowIconResId;
        this.segmentNextIconResId = nextIconResId;
        this.segmentNowIconTintResId = nowIconColorId;
        this.segmentNextIconTintResId = nextIconColorId;
    }

    @Override
    public void onTransportChanged(TransportHost controller)
    {
        // Recompute the slot range for the new player.
        this.currentSlotRange = null;

        super.onTransportChanged(controller);

        if (this.visibleToUser && (getView() != null))
        {
            updateStatusTokens();
            updateSegmentDescription();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        final Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener stays registered from onStart to onStop.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Apply the current values of the observed preferences.
        Stream keys = Stream.of(new SettingsFragment.PreferenceKey[] { SettingsFragment.PreferenceKey.DIAL_HAPTICS });
        // Replays the observed keys, resolved to their string keys through StringResolver, so the
        // dial gets the current preference values at start without waiting for a change.
        Iterator iterator = new ObjMap<>(keys.iterator(), new StringResolver(requireContext()));

        while (iterator.hasNext())
            onSharedPreferenceChanged(prefs, (String)iterator.next());

        // onStart and onStop both re-evaluate the periodic update, so it stops or resumes with the
        // receiver state the base class holds.
        scheduleSleepTimerUpdate();
    }

    /**
     * The app's preferences, or null while detached.
     */
    public SharedPreferences getPreferences()
    {
        Context context = getContext();
        // Default shared preferences, or null while no context is attached.
        return (context == null) ? null : PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Updates the icon, description and tint of the favorite button. */
    public final void updateFavoriteButton()
    {
        BasePlayerSegmentFragment fragment = (TransportSegmentFragment)getCurrentFragment();
        // Set-break segments cannot be favorited, and the button is disabled without a current
        // segment fragment.
        this.favoriteButton.setEnabled((fragment != null) && !fragment.isSetBreak());

        SharedPreferences prefs = getPreferences();
        Context context = requireContext();

        // Love mode needs a Last.fm session and the prefer-love preference, whose default comes
        // from a string resource. Otherwise the button uses local bookmarks.
        boolean love = ((prefs == null) ? LastFmUtil.isLoggedIn(context) : LastFmUtil.hasSession(context, prefs)) &&
            PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.preference_integration_lastfm_prefer_love_key),
                    Boolean.parseBoolean(getString(R.string.preference_integration_lastfm_prefer_love_default_value)));

        // Checked reads the loved flag in love mode and the bookmark state otherwise. The icon,
        // content description and tint are then chosen from the four combinations.
        boolean checked = (fragment != null) && (love ? fragment.lastfmLoved : fragment.isBookmarked());

        this.favoriteButton.setImageResource(checked
            ? (love ? R.drawable.ic_favorite_black_24dp : R.drawable.ic_bookmark_black_24dp)
            : (love ? R.drawable.ic_favorite_border_black_24dp : R.drawable.ic_bookmark_border_black_24dp));

        this.favoriteButton.setContentDescription(getText(checked
            ? (love ? R.string.action_lastfm_unlove : R.string.action_remove_from_favorites)
            : (love ? R.string.action_lastfm_love : R.string.action_add_to_favorites)));

        ColorStateList list;
        // A checked button takes the love or favorite color. An unchecked one takes the theme's
        // primary text color from the typed array, which is recycled in the finally block.
        if (checked)
            list = AppCompatResources.getColorStateList(context, love ? R.color.lastfm_love : R.color.favorite);
        else
        {
            TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
            try
            {
                list = array.getColorStateList(0);
            }
            finally
            {
                array.recycle();
            }
        }

        this.favoriteButton.setImageTintList(list);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        final Context context = requireContext();
        // Matches the registration in onStart.
        PreferenceManager.getDefaultSharedPreferences(context)
            .unregisterOnSharedPreferenceChangeListener(this);

        scheduleSleepTimerUpdate();
    }

    /** Updates the "index/count" label of the current segment. */
    public final void updateSegmentIndex()
    {
        int count = this.segmentAdapter.getCount();
        int cur = this.segmentPager.getCurrentItem();
        // The label shows only with a valid current page.
        int visibility = ((count > 0) && (cur >= 0) && (cur < count)) ?
            View.VISIBLE : View.GONE;

        if (visibility == View.VISIBLE)
        {
            // The label numbers from 1 against the whole queue size. For example a stored position
            // of 4 in a queue of 10 shows "5/10", with a matching content description.
            int entryIndex = this.segmentAdapter.getBundle(cur).getInt(MediaSessionCallback.SEGMENTS_POSITION);
            int totalQueueSize = this.queueSize;
            int number = entryIndex + 1;

            String text = number + "/" + totalQueueSize;
            ViewUtils2.setTextIfChanged(this.segmentIndexText, text);

            text = getString(R.string.description_format_segment_index, number, totalQueueSize);
            this.segmentIndexText.setContentDescription(text);
        }

        // The constraints are re-applied only when visibility changes.
        if (visibility != this.segmentIndexText.getVisibility())
        {
            this.baseConstraints.setVisibility(this.segmentIndexText.getId(), visibility);
            applyConstraints();
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        DynamicAnimation.ViewProperty rotation = DynamicAnimation.ROTATION;
        DynamicAnimation.ViewProperty translationX = DynamicAnimation.TRANSLATION_X;
        DynamicAnimation.ViewProperty translationY = DynamicAnimation.TRANSLATION_Y;
        Boolean sameDirection = Boolean.TRUE;

        // Required views are fetched with requireViewById, which throws if one is missing. The
        // description, the two handles and the quarter label may be missing and stay null.
        this.rootLayout = (ConstraintLayout)ViewCompat.requireViewById(view, R.id.container_transport);
        this.sessionPositionText = (TextView)ViewCompat.requireViewById(view, R.id.session_position);
        this.sessionDurationText = (TextView)ViewCompat.requireViewById(view, R.id.session_duration);
        this.tokenContainer = (LinearLayout)ViewCompat.requireViewById(view, R.id.status_tokens);
        this.playlistTitleText = (TextView)ViewCompat.requireViewById(view, R.id.title_playlist);
        this.slotRangeText = (TextView)ViewCompat.requireViewById(view, R.id.slot_range);
        this.dial = (DialControl)ViewCompat.requireViewById(view, R.id.dial);
        this.playPauseButton = (ImageButton)ViewCompat.requireViewById(view, R.id.play_pause);
        this.rewindButton = (ImageButton)ViewCompat.requireViewById(view, R.id.rewind);
        this.fastForwardButton = (ImageButton)ViewCompat.requireViewById(view, R.id.fast_forward);
        this.popSeekButton = (ImageButton)ViewCompat.requireViewById(view, R.id.pop_seek);
        this.stopButton = (ImageButton)ViewCompat.requireViewById(view, R.id.stop);
        this.infoButton = (ImageButton)ViewCompat.requireViewById(view, R.id.info);
        this.favoriteButton = (ImageButton)ViewCompat.requireViewById(view, R.id.favorite);
        this.segmentProgressBar = (ProgressBar)ViewCompat.requireViewById(view, R.id.progress_bar_transport_segment);
        this.segmentNowText = (TextView)ViewCompat.requireViewById(view, R.id.segment_now);
        this.segmentNextText = (TextView)ViewCompat.requireViewById(view, R.id.segment_next);
        this.segmentPager = (ViewPager2)ViewCompat.requireViewById(view, R.id.pager_segments);
        this.segmentIndexText = (TextView)ViewCompat.requireViewById(view, R.id.segment_index);
        this.emptyDataView = ViewCompat.requireViewById(view, R.id.empty_data);
        this.sleepTimerText = (TextView)ViewCompat.requireViewById(view, R.id.sleep_timer);
        this.commentsButton = (MaterialButton)ViewCompat.requireViewById(view, R.id.page_comments);
        this.queueButton = (MaterialButton)ViewCompat.requireViewById(view, R.id.page_queue);
        this.descriptionText = (TextView)view.findViewById(R.id.description);
        this.handleStart = (ImageView)view.findViewById(R.id.handle_start);
        this.handleEnd = (ImageView)view.findViewById(R.id.handle_end);
        this.quarterTopText = (TextView)view.findViewById(R.id.quarter_top);

        final Context context = requireContext();
        final Resources resources = getResources();

        // getArguments() must be non-null here, so the fragment has to be created with arguments
        // even when no tag is set.
        Object viewTag = getArguments().get(ARG_VIEW_TAG);
        if (viewTag != null)
            view.setTag(R.id.tag_fragment_root, viewTag);

        // Set the initial rotation of the page buttons.
        this.commentsButton.setRotation(-this.maxRotation);
        this.queueButton.setRotation(this.maxRotation);

        // Collect the ids of the views managed by the constraint sets.
        Stream managedViews = Stream.concat(
            Stream.of(new TextView[] { this.quarterTopText }),
            Stream.of(new View[] {
                this.sessionPositionText, this.sessionDurationText,
                this.tokenContainer, this.playlistTitleText,
                this.slotRangeText, this.descriptionText,
                this.rewindButton, this.fastForwardButton,
                this.popSeekButton, this.stopButton,
                this.infoButton, this.segmentProgressBar,
                this.favoriteButton, this.segmentNowText,
                this.segmentNextText, this.segmentIndexText,
                this.sleepTimerText, this.commentsButton,
                this.queueButton
            })).withoutNulls();

        ToIntFunction toId = (ToIntFunction<View>)View::getId;
        this.constraintIds = Operators.toIntArray(new ObjMapToInt<>(managedViews.iterator(), toId));

        ConstraintSet constraints = new ConstraintSet();
        final ConstraintLayout layout = this.rootLayout;
        int[] ids = this.constraintIds;
        // Starts from the inflated layout and clears every child not in the managed set. Applying
        // this set then only affects the managed views.
        constraints.clone(layout);

        // Keep the constraints of the managed views only.
        Set set = IntStream.of(ids).boxed().collect(Collectors.toSet());

        IntStream indices = IntStream.range(0, layout.getChildCount());
        IntFunction toChild = index -> layout.getChildAt(index);
        IntMapToObj children = new IntMapToObj<>(indices.iterator(), toChild);
        ToIntFunction toChildId = (ToIntFunction<View>)View::getId;
        ObjMapToInt childIds = new ObjMapToInt<>(children, toChildId);

        IntPredicate unmanaged = IntPredicate.Util.negate(new SetMembershipPredicate(set));
        IntFilter removed = new IntFilter(childIds, unmanaged);
        while (removed.hasNext())
        {
            int id = removed.nextInt();
            constraints.clear(id);
        }

        this.baseConstraints = constraints;

        ConstraintSet collapsed = new ConstraintSet();
        // The collapsed set is built with AppHelpers.removeIndices from the base set, the managed
        // ids and the stop button id.
        AppHelpers.removeIndices(collapsed, this.baseConstraints, this.constraintIds, this.stopButton.getId());
        this.collapsedConstraints = collapsed;

        this.playPauseButton.setImageDrawable(AppHelpers.getDialDrawable(context, R.drawable.ll_shadowed__play_pause_black_24dp));

        // After re-creation the play/pause drawable is set straight to the saved playing state,
        // without animation.
        if (savedInstanceState != null)
        {
            int level = getLevelForState(savedInstanceState.getBoolean(BUNDLE_KEY_PLAYING), false);
            this.playPauseButton.getDrawable().mutate().setLevel(level);
        }

        // Select the description text to enable marquee animation by default.
        TextView description = this.descriptionText;
        // Marquee text scrolls only while selected.
        if ((description != null) && (description.getEllipsize() == TextUtils.TruncateAt.MARQUEE))
            this.descriptionText.setSelected(true);

        // Tint the compound drawables like the text.
        Stream tinted = Stream.of(new TextView[] { this.playlistTitleText });
        while (tinted.iterator().hasNext())
        {
            TextView textView = (TextView)tinted.iterator().next();
            // The compound drawables are tinted with the text colors so they match the text.
            ViewUtils2.tintCompoundDrawables(textView, textView.getTextColors());
        }

        TypedArray array = requireContext().obtainStyledAttributes(new int[] {
            android.R.attr.colorAccent
        });

        ColorStateList tintList;
        try
        {
            tintList = array.getColorStateList(0);
        }
        finally
        {
            array.recycle();
        }

        Stream accented = Stream.of(new TextView[] { this.sleepTimerText });
        while (accented.iterator().hasNext())
            ViewUtils2.tintCompoundDrawables((TextView)accented.iterator().next(), tintList);

        int sdk = Build.VERSION.SDK_INT;
        // Layout listeners on the handles are added only on Android Q and newer, in line with the
        // removal in onDestroyView.
        if (sdk >= Build.VERSION_CODES.Q)
        {
            Stream handles = Stream.of(new ImageView[] { this.handleStart, this.handleEnd }).withoutNulls();
            while (handles.iterator().hasNext())
                ((ImageView)handles.iterator().next()).addOnLayoutChangeListener(this.handleLayoutListener);
        }

        // Each label and button gets its own listener object, constructed with this fragment.
        this.sessionDurationText.setOnClickListener(new FormatToggleListener(this));
        this.segmentNextText.setOnClickListener(new TransportFormatClickListener(this));
        this.sleepTimerText.setOnClickListener(new TitleClickListener(this));
        this.fastForwardButton.setOnClickListener(new ToggleClickListener(this));
        this.rewindButton.setOnClickListener(new ButtonClickListener(this));
        this.popSeekButton.setOnClickListener(new HandleClickListener(this));
        this.stopButton.setOnClickListener(new ImageButtonClickListener(this));
        this.popSeekButton.setOnLongClickListener(new ButtonLongClickListener(this));

        this.infoButton.setOnClickListener(new LastFmClickListener(this));
        this.favoriteButton.setOnClickListener(new LoveScrobbleClickListener(this));
        // The info button's context menu is built by onCreateContextMenu below.
        this.infoButton.setOnCreateContextMenuListener(this);

        this.segmentPager.addOnPageChangeListener(this.pagerCallback);
        this.segmentPager.setPageMargin(resources.getDimensionPixelSize(R.dimen.margin_extra_dense));

        if (sdk >= Build.VERSION_CODES.Q)
            this.segmentPager.addOnLayoutChangeListener(this.pagerLayoutListener);

        this.dial.getProgressDrawable();

        // The fragment receives the dial's interaction callbacks until onDestroyView detaches it.
        this.dial.setOnInteractionListener(this);
        this.dial.setThumbDrawable(AppHelpers.getDialDrawable(context, R.drawable.sl_shadowed__dial_thumb_black_16dp));
        this.dial.setLandmarksDrawable(AppHelpers.getDialDrawable(context, R.drawable.ll_shadowed__landmarks_dial_16dp));

        this.commentsButton.setOnClickListener(new ItemClickListener(this));
        this.queueButton.setOnClickListener(new ItemClickListener(this));

        final int buttonSize = resources.getDimensionPixelSize(R.dimen.transport_page_button_size);

        // Page types matched by UnsetIconFilter are skipped. The rest are passed to ButtonStyler
        // together with the root view, the context and the button size.
        Stream.of(PlayerPagerAdapter.PageType.values())
            .filterNot(UnsetIconFilter.INSTANCE)
            .forEach(new ButtonStyler(this, view, context, buttonSize, array));

        // Forward touches on the secondary buttons to the dial.
        if (this.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            Stream buttons = Stream.of(new ImageButton[] {
                this.fastForwardButton,
                this.rewindButton,
                this.popSeekButton,
                this.stopButton,
                this.infoButton,
                this.favoriteButton
            });

            while (buttons.iterator().hasNext())
            {
                ImageButton button = (ImageButton)buttons.iterator().next();
                button.setOnTouchListener(new DialTouchListener(button, this.dial));
            }
        }

        // Scrolling on the play/pause button changes the playback speed.
        this.playPauseButton.setOnTouchListener(new DialTouchListener(this.playPauseButton, this.dial)
        {
            public boolean scrubbing;

            @Override
            public boolean handleTouchUp(MotionEvent event, boolean handled)
            {
                // The base handling releases the dial press first.
                super.handleTouchUp(event, handled);

                // When the scrubbing gesture ends, a SET_SPEED command with no arguments is sent,
                // scrubbing is cleared, the extended controls hide at once with a fade, and the
                // event counts as handled.
                if (!handled && this.scrubbing)
                {
                    int action = event.getAction();
                    if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
                    {
                        MediaControllerCompat controller = getSessionController();
                        if (controller != null)
                            controller.sendCommand(PlaybackStates.COMMAND_SET_SPEED, null, null);

                        this.scrubbing = false;

                        scheduleHideExtendedControls(false, true);

                        handled = true;
                    }
                }

                return handled;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY)
            {
                // A scroll starts scrubbing only in extended mode. Once scrubbing, it continues
                // even if the mode changes. A missing controller or view declines the event.
                if (!this.scrubbing && !expanded)
                    return false;

                MediaControllerCompat controller = getSessionController();
                if (controller == null)
                    return false;

                View root = getView();
                if (root == null)
                    return false;

                float startX = down.getRawX();
                float toX = move.getRawX();

                Float factor;

                // A right drag scales over the space left of the root width, from 1 up to the
                // upper bound. For example a width of 1000, a start at 400 and a move to 700 give
                // 300 / 600 * 3 + 1 = 2.5. No space on the chosen side gives no factor.
                if (toX >= startX)
                {
                    // On right scroll, scale within the remaining width to the right.
                    float extent = root.getWidth() - startX;

                    if (extent > 0)
                        factor = (toX - startX) / extent * (PLAYBACK_SPEED_RANGE.getUpper().floatValue() - 1) + 1;
                    else
                        factor = null;
                }
                else if (startX > 0)
                {
                    // On left scroll, scale within the remaining width to the left.
                    factor = 1 - (startX - toX) / startX * (1 - PLAYBACK_SPEED_RANGE.getLower().floatValue());
                }
                else
                    factor = null;

                if (factor == null)
                    return false;

                Bundle arguments = new Bundle(2);
                // The speed is truncated to one decimal, so 0.55 is sent as 0.5.
                arguments.putFloat(PlaybackStates.EXTRA_SPEED, (int)(factor * 10) / 10.0F);

                controller.sendCommand(PlaybackStates.COMMAND_SET_SPEED, arguments, null);

                this.scrubbing = true;

                // Keeps ancestors such as the pager or sheet from taking over the drag.
                ViewParent parent = TransportFragment.this.playPauseButton.getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);

                // Each scroll step pushes the hide timer back, so the controls stay while the user
                // scrubs.
                scheduleHideExtendedControls(true, true);

                return true;
            }
        });

        if (this.callbacks != null)
        {
            // Registered here and removed in onDestroyView, so sheet events reach only a live
            // view.
            for (Object listener: this.listeners)
                this.callbacks.addSheetCallback(listener);
        }

        Animator animator = this.pauseAnimator;
        // Points the pause animator at the new button. onDestroyView detached it.
        if (animator != null)
            animator.setTarget(this.playPauseButton);

        // Springs animated on overscroll; the flag selects the direction of the offset.
        this.springAnimations.clear();

        // Each spring rests at 0 except the page-button rotations. The flag tells
        // onReleaseVelocity whether the spring uses the release velocity as is or negated.
        SpringAnimation spring = new SpringAnimation(this.tokenContainer, rotation, 0.0F);
        SpringForce force = spring.getSpring();
        force.setStiffness(2500.0F);
        force.setDampingRatio(0.17F);
        this.springAnimations.add(Pair.create(spring, sameDirection));

        View[] startViews = { this.sessionPositionText, this.playlistTitleText, this.commentsButton };
        View[] endViews = { this.tokenContainer, this.sleepTimerText, this.sessionDurationText, this.queueButton };

        // In right-to-left layouts the start and end groups swap, so start-side views still get
        // the negated velocity.
        if (this.layoutDirection == View.LAYOUT_DIRECTION_RTL)
        {
            View[] swapped = endViews;
            endViews = startViews;
            startViews = swapped;
        }

        for (View v: startViews)
        {
            spring = new SpringAnimation(v, translationX, 0.0F);
            force = spring.getSpring();
            force.setStiffness(1000.0F);
            force.setDampingRatio(0.35F);
            this.springAnimations.add(Pair.create(spring, Boolean.FALSE));
        }

        for (View v: endViews)
        {
            spring = new SpringAnimation(v, translationX, 0.0F);
            force = spring.getSpring();
            force.setStiffness((v == this.tokenContainer) ? 750.0F : 1000.0F);
            force.setDampingRatio((v == this.tokenContainer) ? 0.2F : 0.35F);
            this.springAnimations.add(Pair.create(spring, sameDirection));
        }

        if (this.descriptionText != null)
        {
            spring = new SpringAnimation(this.descriptionText, translationY, 0.0F);
            force = spring.getSpring();
            force.setStiffness(400.0F);
            force.setDampingRatio(0.25F);
            this.springAnimations.add(Pair.create(spring, sameDirection));

            spring = new SpringAnimation(this.descriptionText, DynamicAnimation.ROTATION_X, 0.0F);
            force = spring.getSpring();
            force.setStiffness(500.0F);
            force.setDampingRatio(0.2F);
            this.springAnimations.add(Pair.create(spring, sameDirection));
        }

        DynamicAnimation.ViewProperty pageButtonProperty = (this.orientation == Configuration.ORIENTATION_PORTRAIT) ? translationX : translationY;

        for (View v: new View[] { this.commentsButton, this.queueButton })
        {
            // In portrait the comments button's translation spring swings the opposite way. The
            // rotation spring of each page button uses the inverted flag and rests at the button's
            // current rotation.
            boolean forward = !((this.orientation == Configuration.ORIENTATION_PORTRAIT) && (v != this.queueButton));

            spring = new SpringAnimation(v, pageButtonProperty, 0.0F);
            force = spring.getSpring();
            force.setStiffness(450.0F);
            force.setDampingRatio(0.5F);
            this.springAnimations.add(Pair.create(spring, Boolean.valueOf(forward)));

            spring = new SpringAnimation(v, rotation, v.getRotation());
            force = spring.getSpring();
            force.setStiffness(350.0F);
            force.setDampingRatio(0.2F);
            this.springAnimations.add(Pair.create(spring, Boolean.valueOf(!forward)));
        }

        spring = new SpringAnimation(this.dial, translationY, 0.0F);
        force = spring.getSpring();
        force.setStiffness(500.0F);
        force.setDampingRatio(0.35F);
        this.springAnimations.add(Pair.create(spring, sameDirection));

        spring = new SpringAnimation(this.playPauseButton, translationY, 0.0F);
        force = spring.getSpring();
        force.setStiffness(1000.0F);
        force.setDampingRatio(0.2F);
        this.springAnimations.add(Pair.create(spring, sameDirection));

        DynamicAnimation.ViewProperty sideProperty = (this.orientation == Configuration.ORIENTATION_PORTRAIT) ? translationX : translationY;

        for (View v: new View[] { this.favoriteButton, this.infoButton })
        {
            spring = new SpringAnimation(v, sideProperty, 0.0F);
            force = spring.getSpring();
            force.setStiffness(375.0F);
            force.setDampingRatio(0.2F);
            // In landscape the favorite and info buttons move along Y with the velocity as is. In
            // portrait only the info button uses it as is.
            this.springAnimations.add(Pair.create(spring, Boolean.valueOf((sideProperty == translationY) || (v == this.infoButton))));
        }

        spring = new SpringAnimation(this.segmentProgressBar, sideProperty, 0.0F);
        force = spring.getSpring();
        force.setStiffness(750.0F);
        force.setDampingRatio(0.2F);
        this.springAnimations.add(Pair.create(spring, sameDirection));

        for (View v: new View[] { this.segmentIndexText, this.segmentNowText, this.segmentNextText })
        {
            boolean index = (v == this.segmentIndexText);

            spring = new SpringAnimation(v, translationY, 0.0F);
            force = spring.getSpring();
            force.setStiffness(index ? 1750.0F : 1250.0F);
            force.setDampingRatio(0.2F);
            this.springAnimations.add(Pair.create(spring, sameDirection));

            spring = new SpringAnimation(v, rotation, 0.0F);
            force = spring.getSpring();
            force.setStiffness(index ? 750.0F : 500.0F);
            force.setDampingRatio(0.2F);
            this.springAnimations.add(Pair.create(spring, sameDirection));
        }

        spring = new SpringAnimation(this.segmentPager, translationY, 0.0F);
        force = spring.getSpring();
        force.setStiffness(1000.0F);
        force.setDampingRatio(0.2F);
        this.springAnimations.add(Pair.create(spring, sameDirection));

        // Views sliding out to the start and end side while the sheet collapses.
        Stream positionViews = Stream.of(new View[] { this.sessionPositionText });
        Stream durationViews = Stream.of(new View[] { this.sessionDurationText, this.sleepTimerText, this.tokenContainer });

        // In left-to-right layouts the position label slides left and the duration, sleep timer
        // and token views slide right. Right-to-left layouts swap them. In portrait the start
        // handle, comments, rewind and favorite buttons join the left group, and the end handle,
        // queue, fast-forward, info and progress bar join the right.
        this.leftSlideViews = (View[])Stream.concat(
                (this.layoutDirection == View.LAYOUT_DIRECTION_LTR) ? positionViews : durationViews,
                (this.orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    Stream.of(new View[] { this.handleStart, this.commentsButton, this.rewindButton, this.favoriteButton }) :
                    Stream.empty())
            .withoutNulls()
            .toArray(ViewArrayFactory2.INSTANCE);

        this.rightSlideViews = (View[])Stream.concat(
                (this.layoutDirection != View.LAYOUT_DIRECTION_RTL) ? durationViews : positionViews,
                (this.orientation == Configuration.ORIENTATION_PORTRAIT) ?
                    Stream.of(new View[] { this.handleEnd, this.queueButton, this.fastForwardButton, this.infoButton, this.segmentProgressBar }) :
                    Stream.empty())
            .withoutNulls()
            .toArray(ViewArrayFactory3.INSTANCE);

        // Views moved vertically while the sheet collapses, by the given divisor.
        this.scaledViews = new Pair[] {
            Pair.create(2.0F, new View[] { this.dial, this.segmentPager, this.segmentIndexText, this.segmentNowText, this.segmentNextText }),
            Pair.create(0.7F, new View[] { this.popSeekButton, this.stopButton, this.playPauseButton })
        };

        this.fadingViews = (View[])Stream.of(new TextView[] { this.descriptionText })
            .withoutNulls()
            .toArray(View[]::new);
    }

    /** Updates the progress bar of the segment containing the specified position. */
    public final void updateSegmentProgress(Duration position, Duration bufferedPosition, boolean animate)
    {
        int page = this.segmentPager.getCurrentItem();
        // Finds the segment containing the position, starting from the pager's current page.
        int index = AppHelpers.findChapterAtPosition(this.segmentAdapter.items, position, page);

        // With no matching segment, both bars are reset to 0.
        if (index == -1)
        {
            this.segmentProgressBar.setProgress(0);
            this.segmentProgressBar.setSecondaryProgress(0);
        }
        else
        {
            Bundle item = this.segmentAdapter.getBundle(index);

            updateSegmentProgress(this.segmentProgressBar, position, bufferedPosition, item, animate);
        }
    }

    @Override
    public void onSegmentChanged(BasePlayerSegmentFragment fragment)
    {
        // Refreshes the favorite button only when the changed fragment is the current page.
        if ((this.favoriteButton != null) && (fragment == getCurrentFragment()))
            updateFavoriteButton();
    }

    /** Sets the session chronology labels from the current position. */
    public final void updateSessionLabels(Duration position, Duration duration)
    {
        DurationFormat.DurationStyle medium = DurationFormat.DurationStyle.MEDIUM;

        // Skipped during transitions. The transition-end listener refreshes the labels when
        // pendingUpdate is set.
        if (this.transitionRunning)
            return;

        final Context context = requireContext();

        if (this.quarterTopText != null)
        {
            // Round the position to the nearest hour.
            Duration hour = Duration.ofHours(position.toHours());

            long minutes = position.toMinutes();
            TimeUnit hours = TimeUnit.HOURS;
            if ((minutes % hours.toMinutes(1L)) >= (hours.toMinutes(1L) / 2L))
                hour = hour.plusHours(1L);

            CharSequence text;
            if (hour.isZero())
                text = getText(R.string.title_start);
            else
            {
                this.timeBuilder.setLength(0);
                DurationFormat.appendDuration(this.timeBuilder, hour, medium, context);
                text = this.timeBuilder.toString();
            }

            ViewUtils2.setTextIfChanged(this.quarterTopText, text);
        }

        this.timeBuilder.setLength(0);
        DurationFormat.DurationStyle numeric = DurationFormat.DurationStyle.NUMERIC;
        DurationFormat.appendDuration(this.timeBuilder, position, numeric, context);

        String s = this.timeBuilder.toString();
        ViewUtils2.setTextIfChanged(this.sessionPositionText, s);

        String text = null;

        // Every format needs a duration. Without one the text stays null and the duration label is
        // removed.
        switch (sessionDurationFormat(context))
        {
            case POSITION:
                if (duration != null)
                {
                    this.timeBuilder.setLength(0);
                    DurationFormat.appendDuration(this.timeBuilder, duration, numeric, context);
                    text = this.timeBuilder.toString();
                }
                break;
            case DURATION:
                if (duration != null)
                {
                    this.timeBuilder.setLength(0);
                    DurationFormat.appendDuration(this.timeBuilder, duration, medium, context);
                    text = this.timeBuilder.toString();
                }
                break;
            case REMAINING:
                if (duration != null)
                {
                    // REMAINING formats the negated distance to the end. For example a duration of
                    // 1:00:00 at position 0:45:00 formats -0:15:00.
                    Duration delta = duration.minus(position);

                    this.timeBuilder.setLength(0);
                    DurationFormat.appendDuration(this.timeBuilder, delta.negated(), numeric, context);
                    text = this.timeBuilder.toString();
                }
                break;
            default:
                throw new IllegalStateException();
        }

        int visibility = (text == null) ? View.GONE : View.VISIBLE;

        if (visibility == View.VISIBLE)
            ViewUtils2.setTextIfChanged(this.sessionDurationText, text);

        // The layout changes only when the label's visibility flips.
        if (visibility != this.sessionDurationText.getVisibility())
        {
            this.baseConstraints.setVisibility(this.sessionDurationText.getId(), visibility);
            applyConstraints();
        }
    }

    /**
     * Updates the sleep timer text.
     */
    public final void updateSleepTimerText()
    {
        // Skipped during transitions. The enter listener calls it again after a deferred update.
        if (this.transitionRunning)
            return;

        Instant timer = this.sleepTimer;
        StringBuilder text = null;

        Instant now;
        Duration delta;
        // A delta exists only while the timer lies in the future. It is measured from the timer
        // end to now, which makes it negative. A past or missing timer removes the label.
        if ((timer != null) && (now = Instant.now()).isBefore(this.sleepTimer))
            delta = Duration.between(this.sleepTimer, now);
        else
            delta = null;

        if (delta != null)
            text = ArrayUtils.formatDuration(64, delta, DurationFormat.DurationStyle.NUMERIC, null);

        int visibility = (text == null) ? View.GONE : View.VISIBLE;

        if (visibility == View.VISIBLE)
            ViewUtils2.setTextIfChanged(this.sleepTimerText, text);

        if (visibility != this.sleepTimerText.getVisibility())
        {
            this.baseConstraints.setVisibility(this.sleepTimerText.getId(), visibility);
            applyConstraints();
        }
    }

    /** Uses a hardware layer while the segment pager scrolls. */
    @Override
    public void onPageScrollStateChanged(int state)
    {
        View view = getView();
        // The whole view uses a hardware layer during any pager scroll and returns to no layer
        // when the scroll becomes idle.
        if (view != null)
            view.setLayerType((state == ViewPager.SCROLL_STATE_IDLE) ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Updates the current status token list.
     */
    public final void updateStatusTokens()
    {
        // Skipped during transitions. The transition-end listeners refresh the tokens when
        // pendingUpdate is set.
        if (this.transitionRunning)
            return;

        LinearLayout mainView = this.tokenContainer;
        EnumSet<StatusToken> statuses = EnumSet.noneOf(StatusToken.class);

        TransportHost controller = this.carousel;
        Bundle extras = null;
        ScheduleLoader.Slot current = (controller == null) ? null : controller.currentEntry();

        PlaybackStateCompat state = getPlaybackState();
        MediaSessionCompat.QueueItem queueItem = getCurrentQueueItem();
        MediaDescriptionCompat description = (queueItem == null) ? null
            : queueItem.getDescription();

        if (state != null)
            extras = state.getExtras();

        // Without playback state extras, the flag set is empty.
        EnumSet<PlaybackStates.Flag> flags = (extras == null) ?
            EnumSet.noneOf(PlaybackStates.Flag.class) :
            (EnumSet<PlaybackStates.Flag>)extras.getSerializable(PlaybackStates.EXTRA_PLAYER_FLAGS);

        int playbackState = 0;
        boolean live = (description != null) && MediaSessionCallback.hasArchiveAndEpisode(description);
        boolean loading = flags.contains(PlaybackStates.Flag.LOADING);

        // Live items show the live-active token when a slot is current and the stream token
        // otherwise. Other items show indeterminate progress while loading, or the archived token.
        statuses.add(live ? ((current == null) ? StatusToken.STREAM : StatusToken.LIVE_ACTIVE)
            : (loading ? StatusToken.PROGRESS_INDETERMINATE : StatusToken.ARCHIVED));

        if (description != null)
        {
            // The download status is read from the description extras. Status 1 adds the running
            // token. Status 2 adds the succeeded token unless the callbacks report that the
            // success is already handled.
            long status = description.getExtras().getLong("android.media.extra.DOWNLOAD_STATUS");
            if (status == 1L)
                statuses.add(StatusToken.DOWNLOAD_RUNNING);
            else if (status == 2L)
            {
                TransportCallbacks callbacks = this.callbacks;
                if ((callbacks == null) || !callbacks.isDownloadSucceeded())
                    statuses.add(StatusToken.DOWNLOAD_SUCCEEDED);
            }
        }

        if (state != null)
            playbackState = state.getState();

        // Buffering adds indeterminate progress, and a non-playing state adds the accent token. A
        // set can hold several tokens at once.
        if (playbackState == PlaybackStateCompat.STATE_BUFFERING)
            statuses.add(StatusToken.PROGRESS_INDETERMINATE);

        if (!PlaybackStates.isPlaying(playbackState))
            statuses.add(StatusToken.NOW_PLAYING_ACCENT);

        if (current != null)
        {
            // Each slot special maps through SlotItem.toToken, and specials without a token, which
            // map to null, are skipped.
            Stream specials = Stream.of(current.specials);
            Function toToken = (Function<ScheduleLoader.Slot.Special, StatusToken>)SlotItem::toToken;
            ObjMap tokens = new ObjMap<>(specials.iterator(), toToken);

            Iterator iterator = new ObjFilter<>(tokens, Predicate.Util.notNull());
            while (iterator.hasNext())
                statuses.add((StatusToken)iterator.next());
        }

        StatusToken.updateTokensSorted(mainView, statuses, STATE_TINTS);
    }

    /** Shows the extended controls while the dial is touched. */
    @Override
    public boolean onTouchDown(DialControl control, MotionEvent event)
    {
        if (this.dial != null)
        {
            // A touch on a collapsed dial opens the extended controls with animation. Every touch
            // also restarts the delayed fade-out. Returning false lets the dial handle the touch
            // itself.
            if (!this.expanded)
                extendControlsEnter(true);

            scheduleHideExtendedControls(true, true);
        }

        return false;
    }

    /**
     * Creates the segment information context menu for the info button.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
    {
        // The activity contributes its items first, and the info button's menu is added on top.
        requireActivity().onCreateContextMenu(menu, view, info);

        if (view == this.infoButton)
        {
            requireActivity().getMenuInflater().inflate(R.menu.context_channel, menu);

            boolean spotifyEnabled = true;
            MenuCompat.setGroupDividerEnabled(menu, true);

            menu.setHeaderTitle(R.string.action_get_information);

            SharedPreferences prefs = getPreferences();
            Context context = requireContext();

            // Spotify stays enabled unless no account is connected. That is checked without
            // preferences when they are unavailable, and through the stored tokens otherwise.
            if (prefs == null)
                spotifyEnabled = SpotifyAuth.hasConnectedAccount(context);
            else if (SpotifyAuth.loadTokens(context, prefs) == null)
                spotifyEnabled = false;

            menu.findItem(R.id.segment_info_spotify).setEnabled(spotifyEnabled);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Keys that do not match a known preference key are ignored.
        SettingsFragment.PreferenceKey preferenceKey = SettingsFragment.PreferenceKey.findByKey(requireContext(), key);
        if (preferenceKey == null)
            return;

        // Only the key with ordinal 1 is handled. Its boolean value, default false, turns dial
        // haptics on or off. This method touches the dial without a null check, so it must run
        // while the view exists.
        if (preferenceKey.ordinal() == 1)
        {
            boolean enabled = preferences.getBoolean(key, false);
            this.dial.setHapticFeedbackEnabled(enabled);
        }
    }

    @Override
    public BundlePagerAdapter getPagerAdapter()
    {
        // The adapter is null after onDestroy.
        return this.segmentAdapter;
    }

    @Override
    public ViewPager2 getPager()
    {
        // The pager is null after onDestroyView.
        return this.segmentPager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public void onPageSelected(int position)
    {
    }

    /**
     * Contract for the parent fragment or activity. It receives sheet listener registrations,
     * refresh, segment and position notifications, and download state queries. It also decides
     * through the inherited filter whether this fragment is the primary page.
     */
    public interface TransportCallbacks extends SheetCallbackRegistry<Object>, PlayerSheet.FragmentFilter
    {
        void onTransportRefresh(TransportFragment sender);

        void onSegmentsLoaded(TransportFragment sender, Map<Duration, Bundle> items);

        void onPositionChanged(TransportFragment sender, Duration position);

        boolean canExpandTransport(TransportFragment sender);

        boolean isDownloadSucceeded();

        void onTransportDetached(TransportFragment sender);

        void onTransportAction(TransportFragment sender, PlayerPagerAdapter.PageType pageType);
    }

    /** Queries the title of the playlist containing a playlist entry. */
    public static final class PlaylistTitleLoader extends ContextTask
    {
        public PlaylistTitleLoader(Context context)
        {
            super(context, null);
        }

        @Override
        public Object doInBackground(Object[] params)
        {
            // The first parameter is the playlist entry id, boxed as a Long.
            Long[] ids = (Long[])params;
            long entryId = ids[0];
            Context context = getContext();

            // With no context available, the query is skipped and nothing is delivered.
            if (context == null)
                return null;

            String[] projection = { PlaylistColumns._ID.qualifiedName(), PlaylistColumns.TITLE.qualifiedName() };
            // Selects by entry id through a bound argument. The projection uses qualified names,
            // while the cursor is read by plain column names.
            String selectionClause = String.format("%s == ?", PlaylistEntryColumns._ID.qualifiedName());
            String[] selectionArgs = { Long.toString(entryId) };

            LoadResult result = null;

            // try-with-resources closes the cursor even when reading throws. Only the first row is
            // used.
            try (Cursor cursor = context.getContentResolver().query(ProviderContract.PlaylistEntries.CONTENT_URI, projection,
                selectionClause, selectionArgs, null, null))
            {
                if ((cursor != null) && cursor.moveToFirst())
                {
                    int index = cursor.getColumnIndexOrThrow(PlaylistColumns.TITLE.columnName());
                    // A null title column gives a null title. The playlist id is read regardless.
                    String title = cursor.isNull(index) ? null : cursor.getString(index);

                    long playlistId = cursor.getLong(cursor.getColumnIndexOrThrow(PlaylistColumns._ID.columnName()));

                    result = new LoadResult(playlistId, title);
                }
            }

            if (result != null)
                deliverResult(result, 0, 0);

            // Always returns null. The result travels only through deliverResult.
            return null;
        }

        public static final class LoadResult
        {
            /**
             * Id and title of the playlist. The title may be null.
             */
            public final long playlistId;
            public final String title;

            public LoadResult(long playlistId, String title)
            {
                this.playlistId = playlistId;
                this.title = title;
            }
        }
    }

    /** Forwards touches on a view to the dial, positioned relative to that view. */
    public static class DialTouchListener extends GestureDetector.SimpleOnGestureListener
        implements View.OnTouchListener
    {
        public final View anchor;
        public final DialControl dial;
        public final GestureDetectorCompat gestureDetector;

        public DialTouchListener(View anchor, DialControl dial)
        {
            this.anchor = anchor;
            this.dial = dial;

            Context context = dial.getContext();
            this.gestureDetector = new GestureDetectorCompat(context, this);
            // Long press is disabled, so the detector keeps reporting scrolls in a long drag
            // instead of switching to a long press.
            this.gestureDetector.setIsLongpressEnabled(false);
        }

        /**
         * Called with the handled flag. When nothing handled the event, an up or cancel releases
         * the dial press. The flag is returned so subclasses can extend it.
         */
        public boolean handleTouchUp(MotionEvent event, boolean handled)
        {
            if (!handled)
            {
                int action = event.getAction();
                if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
                    this.dial.setPressed(false);
            }

            return handled;
        }

        @Override
        public boolean onDown(MotionEvent event)
        {
            // Converts the touch from anchor coordinates to dial coordinates through their screen
            // locations. For example an anchor at (100, 800), a touch at (10, 20) and a dial at
            // (50, 300) give a hotspot at (60, 520).
            int[] location = new int[2];
            this.anchor.getLocationOnScreen(location);
            PointF point = new PointF(event.getX() + location[0], event.getY() + location[1]);

            this.dial.getLocationOnScreen(location);
            point.offset(-location[0], -location[1]);

            this.dial.setBackgroundHotspot(point.x, point.y);
            this.dial.setPressed(true);

            // Returns false, so the down event stays available to the view's own click handling.
            return false;
        }

        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event)
        {
            // Events the detector does not consume go to handleTouchUp. Returning false in both
            // branches lets the view process every event as usual.
            if (!this.gestureDetector.onTouchEvent(event))
                return handleTouchUp(event, false);

            return false;
        }
    }

    /**
     * Message kinds for the handler. Each message what is the constant's ordinal, so reordering
     * the constants changes which message is which.
     */
    public enum HandlerMessage
    {
        UPDATE_CHRONOLOGY_TEXT_VIEWS_NOW,
        UPDATE_PERIODIC_VIEWS,
        UPDATE_FAVORITE_SEGMENT_BUTTON,
        HIDE_EXTENDED_CONTROLS_NOW,
        ON_POST_EXECUTE_QUERY_PLAYLIST_TITLE;

        /**
         * Position and duration carried by the chronology update message.
         */
        public static final class MessagePayload
        {
            public final Duration position;
            public final Duration duration;

            public MessagePayload(Duration position, Duration duration)
            {
                this.position = position;
                this.duration = duration;
            }
        }
    }

    /** Formats of chronological text view representations. */
    public enum TimeFormat
    {
        POSITION,
        DURATION,
        REMAINING
    }
}
