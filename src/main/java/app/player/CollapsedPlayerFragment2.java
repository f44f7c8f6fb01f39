/*
 * Shows one player segment as a compact card with a title, an artist, a bookmark icon and a
 * progress bar that also holds the artwork. bindSegmentValues fills these views from the segment
 * state, and onSingleTapAction switches to a single-touch ConstraintSet layout that a Handler
 * message later reverts. setCollapsed swaps between the base set kept in constraints and a clone
 * rewritten by applyConstraints. scheduleCollapse queues the message that CollapseHandlerCallback
 * turns back into setCollapsed(false, ...). onViewCreated must run before the binding and gesture
 * methods, since they rely on the views and the set it creates, and onDestroyView drops them
 * again.
 */
package app.player;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.image.target.DrawableTarget;
import app.image.target.ProgressBarTarget;

import app.image2.ImageRequestBuilder;

import app.nowplaying.player.BasePlayerSegmentFragment;

import app.util.AppHelpers;

import app.util2.ColorUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils2;

import com.dalrato.wfmu.widget.ProgressBarCompat;

import com.einzelcode.woofmoo.R;

import java.util.EnumSet;
import java.util.Objects;

import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;

import com.annimon.stream.Stream;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public final class CollapsedPlayerFragment2 extends BasePlayerSegmentFragment {
    /**
     * Set in onAttach and cleared in onDetach; it is null when neither the parent fragment nor the
     * activity implements PlayerSegmentHost, which onSeekGesture checks.
     */
    public BasePlayerSegmentFragment.PlayerSegmentHost playerModel;
    /**
     * True while the single-touch layout is applied; only setCollapsed changes it, and
     * scheduleCollapse does nothing while it is false.
     */
    public boolean collapsed;
    public ProgressBarTarget progressHolder;
    public ConstraintLayout contentLayout;
    /**
     * Base layout cloned from contentLayout in onViewCreated; setCollapsed reapplies it to leave
     * the single-touch state, and bindSegmentValues keeps its visibilities current.
     */
    public ConstraintSet constraints;
    public TextView titleView;
    public TextView artistView;
    public ImageView bookmarkView;
    /**
     * Holds delayed restore messages, which onDestroyView clears before releasing the views.
     */
    public final Handler handler = new Handler(new CollapseHandlerCallback(this));

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The parent fragment is tried before the activity, so a hosting fragment that implements
        // PlayerSegmentHost wins over the activity.
        playerModel = (BasePlayerSegmentFragment.PlayerSegmentHost) Stream.of(new Object[]{getParentFragment(), getActivity()})
                .select(BasePlayerSegmentFragment.PlayerSegmentHost.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public void onUserVisibilityChanged(final boolean isVisible) {
        // Hiding the page reverts the single-touch layout without animation, if that layout is
        // showing.
        if (!isVisible) {
            scheduleCollapse(false, false);
        }
        // Both text views take the visibility as their selected state; withoutNulls skips them
        // before onViewCreated and after onDestroyView.
        final Stream views = Stream.of(new TextView[]{titleView, artistView}).withoutNulls();
        while (views.iterator().hasNext()) {
            ((TextView) views.iterator().next()).setSelected(isVisible);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player_collapsed_segment, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onDestroyView() {
        super.onDestroyView();

        handler.removeCallbacksAndMessages(null);
        ((ProgressBarCompat) progressHolder.getView()).setOnClickListener(null);
        progressHolder = null;
        constraints = null;
        titleView = null;
        artistView = null;
        bookmarkView = null;
        // The touch and context-menu listeners set in onViewCreated are detached before
        // contentLayout is released.
        contentLayout.setOnTouchListener(null);
        contentLayout.setOnCreateContextMenuListener(null);
        contentLayout = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        playerModel = null;
    }

    @Override
    public boolean isTouchable(final View view) {
        return view == contentLayout;
    }

    @Override
    public void bindSegmentValues(ContentValues values) {
        // Nothing binds when getView() is null or cancellationSignal is already cancelled.
        if (getView() == null || cancellationSignal.isCanceled()) {
            return;
        }

        final ProgressBarCompat progressBar = (ProgressBarCompat) this.progressHolder.getView();
        final CharSequence title = buildTitleText();
        // Both tints are keyed on the built title text: PRIMARY tints the progress foreground and
        // LIGHT the secondary_background layer, when that layer exists.
        final int primaryColor = ColorUtils.colorForKey(title, ColorUtils.Palette.PRIMARY);
        progressBar.setForegroundTintListCompat(ColorStateList.valueOf(primaryColor));
        final ColorStateList lightTint = ColorStateList.valueOf(ColorUtils.colorForKey(title, ColorUtils.Palette.LIGHT));
        final Drawable secondaryBackground = ProgressBarUtils.findLayerDrawable(
                progressBar, R.id.secondary_background);
        if (secondaryBackground != null) {
            secondaryBackground.setTintList(lightTint);
        }

        titleView.setText(buildSubtitle());
        // getSetBreak may return null, and only Boolean.TRUE counts as a set break.
        final boolean setBreak = Objects.equals(Boolean.TRUE, getSetBreak());
        final boolean italic = !setBreak && TextUtils.isEmpty(getTitle());
        // italic label when a track segment has no title
        ResourcesCompat.getFont(titleView.getContext(),
                italic ? R.font.lato_black_italic : R.font.lato_black,
                new ResourcesCompat.FontCallback() {
                    @Override
                    public void onFontRetrieved(Typeface typeface) {
                        // titleView is nulled in onDestroyView, so the callback checks it before use.
                        if (CollapsedPlayerFragment2.this.titleView != null) {
                            CollapsedPlayerFragment2.this.titleView.setTypeface(typeface);
                        }
                    }

                    @Override
                    public void onFontRetrievalFailed(int reason) {
                    }
                }, null);
        final String artist = getArtist();
        // The artist is trimmed and a null artist stays null; a true result from setTextOrHide
        // makes contentLayout lay out again.
        if (ViewUtils2.setTextOrHide(this.artistView, artist != null ? artist.trim() : null)) {
            contentLayout.requestLayout();
        }

        // A set break hides the bookmark; otherwise its icon and tint depend on whether
        // getPlaylistEntryId is non-null.
        bookmarkView.setVisibility(setBreak ? View.GONE : View.VISIBLE);
        if (!setBreak) {
            final boolean bookmarked = getPlaylistEntryId() != null;
            bookmarkView.setImageResource(bookmarked ? R.drawable.ic_bookmark_black_24dp : R.drawable.ic_bookmark_border_black_24dp);
            final Context bookmarkContext = bookmarkView.getContext();
            final ColorStateList bookmarkTint;
            if (bookmarked) {
                bookmarkTint = ContextCompat.getColorStateList(bookmarkContext, R.color.favorite);
            } else {
                // The unbookmarked tint comes from the theme's colorForeground, and the TypedArray
                // is recycled in finally even if reading it fails.
                final TypedArray array = bookmarkView.getContext()
                        .obtainStyledAttributes(new int[]{android.R.attr.colorForeground});
                try {
                    bookmarkTint = array.getColorStateList(0);
                } finally {
                    array.recycle();
                }
            }
            bookmarkView.setImageTintList(bookmarkTint);
        }

        // ConstraintSet.applyTo also sets visibility, so copying the current visibilities into the
        // base set stops a later setCollapsed from showing a hidden artist or bookmark again.
        constraints.setVisibility(artistView.getId(), artistView.getVisibility());
        constraints.setVisibility(bookmarkView.getId(), bookmarkView.getVisibility());
    }

    @Override
    public boolean onSeekGesture(final MotionEvent event, final int gestureType, final boolean press) {
        // A seek counts as handled only when a host exists and accepts it.
        final boolean handled = playerModel != null && playerModel.onSegmentSeek(this, event, gestureType, press);
        // On a handled press, the background hotspot moves to the touch point and the view shows
        // pressed; an active single-touch layout has its delayed restore pushed back.
        if (handled && press) {
            final View view = getView();
            if (view != null) {
                view.getBackground().setHotspot(event.getX(), event.getY());
                view.setPressed(true);
                if (collapsed) {
                    scheduleCollapse(true, true);
                }
            }
        }
        return handled;
    }

    @Override
    public boolean onDoubleTapHold(final MotionEvent e) {
        // Only ACTION_UP clears the pressed state and consumes the event; every other action
        // returns false.
        if (e.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        if (contentLayout != null) {
            contentLayout.setPressed(false);
        }
        return true;
    }

    @Override
    public void onShowPressed(final MotionEvent e) {
        if (contentLayout != null) {
            contentLayout.getBackground().setHotspot(e.getX(), e.getY());
            contentLayout.setPressed(true);
        }
    }

    @Override
    public boolean onSingleTapAction(final MotionEvent e) {
        // Without a view, the tap is still reported as consumed.
        if (getView() == null) {
            return true;
        }
        // Enters the single-touch layout with animation and queues its delayed, animated restore;
        // a tap while that layout is already shown only restarts the delay, because setCollapsed
        // returns early.
        setCollapsed(true, true);
        scheduleCollapse(true, true);
        return true;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        contentLayout = (ConstraintLayout) ViewCompat.requireViewById(view, R.id.content);
        titleView = (TextView) ViewCompat.requireViewById(view, R.id.title);
        artistView = (TextView) ViewCompat.requireViewById(view, R.id.artist);
        bookmarkView = (ImageView) ViewCompat.requireViewById(view, R.id.bookmark);
        progressHolder = new ProgressBarTarget((ProgressBarCompat)
                ViewCompat.requireViewById(contentLayout, R.id.progress_bar));
        final ProgressBarCompat progressBar = (ProgressBarCompat) this.progressHolder.getView();
        // The artwork target gets an inset of margin_extra_dense and tints in every DrawableState
        // except RESOURCE.
        this.progressHolder.inset = view.getResources().getDimensionPixelOffset(R.dimen.margin_extra_dense);
        this.progressHolder.tintStates = EnumSet.complementOf(EnumSet.of(DrawableTarget.DrawableState.RESOURCE));
        final Drawable secondaryBackground = ProgressBarUtils.findLayerDrawable(
                progressBar, R.id.secondary_background);
        // mutate gives this progress bar its own copy of the layer, so the tint set in
        // bindSegmentValues does not spread to other drawables that share its state.
        secondaryBackground.mutate();
        // Clicking the progress bar opens the LASTFM segment information.
        progressBar.setOnClickListener(new LastFmClickListener(this));

        constraints = new ConstraintSet();
        constraints.clone(contentLayout);
        // When collapsed_player_segment_show_art is set, applyConstraints rewrites the base set
        // itself with the text at alpha 0, the set is applied at once and artwork loads; otherwise
        // the base keeps the inflated layout.
        if (getResources().getBoolean(R.bool.collapsed_player_segment_show_art)) {
            constraints = applyConstraints(constraints, 0.0f);
            constraints.applyTo(contentLayout);
            loadArtwork();
        }

        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(
                requireContext(),
                new SegmentGestureListener());
        gestureDetector.setIsLongpressEnabled(true);

        // Touches on contentLayout reach the gesture detector through ForwardTouchListener.
        contentLayout.setOnTouchListener(new ForwardTouchListener(gestureDetector));
        contentLayout.setOnCreateContextMenuListener(this);
        // Syncs the text views' selected state with the current visibility hint now that the views
        // exist.
        onUserVisibilityChanged(getUserVisibleHint());
    }

    /**
     * Rewrites the given set in place and returns that same object. Unless the segment is a set
     * break, one bookmark anchor is cleared and the bookmark is tied to the matching side of the
     * progress bar. Both text views are anchored to guideline_start_content and get the given
     * alpha. The progress bar's end anchor is released, its start is pinned to guideline_start and
     * its end margin is set to zero. For example, setCollapsed passes a clone and 0.5f, so the
     * base set stays untouched.
     */
    public final ConstraintSet applyConstraints(final ConstraintSet constraints, final float alpha) {
        // Needs the views from onViewCreated, since it reads progressHolder, bookmarkView and both
        // text views.
        final int progressBarId = ((ProgressBarCompat) this.progressHolder.getView()).getId();
        if (!Objects.equals(Boolean.TRUE, getSetBreak())) {
            constraints.clear(this.bookmarkView.getId(), 3);
            constraints.connect(this.bookmarkView.getId(), 4, progressBarId, 4);
        }
        for (final TextView i : new TextView[]{this.titleView, this.artistView}) {
            final int id = i.getId();
            constraints.connect(id, 6, R.id.guideline_start_content, 6);
            constraints.setAlpha(id, alpha);
        }
        constraints.clear(progressBarId, 7);
        constraints.connect(progressBarId, 6, R.id.guideline_start, 6);
        constraints.setMargin(progressBarId, 7, 0);
        return constraints;
    }

    public final ProgressBarTarget loadArtwork() {
        // A set break gets the chat icon as its placeholder, and any other segment gets the music
        // note.
        final int placeholderId = Objects.equals(Boolean.TRUE, getSetBreak()) ? R.drawable.ic_ext_mdi_chat_processing_outline_24dp : R.drawable.ic_music_note_black_24dp;
        // Loads getArtUri at low priority with a cross-fade into progressHolder and returns that
        // same target.
        final ImageRequestBuilder<Drawable> builder = AppHelpers.getGlideRequestManagerForFragment(this)
                .loadUri(getArtUri())
                .applyRequestOptions(Priority.LOW)
                .useDefaults();
        builder.setTransitionOptions(DrawableTransitionOptions.withCrossFade());
        final RequestBuilder request = builder
                .applyTransformation(DiskCacheStrategy.RESOURCE)
                .placeholder(placeholderId);
        final ProgressBarTarget progressHolder = this.progressHolder;
        request.into(progressHolder);
        return progressHolder;
    }

    /**
     * Does nothing unless collapsed is true. removeMessages(0) drops any pending restore first,
     * because 0 is the only TouchAction ordinal, so repeated calls keep a single restore pending.
     * When larger is true, the message waits segment_single_touch_constraints_application_duration
     * milliseconds; otherwise it is posted for the next loop pass rather than run inline.
     */
    public final void scheduleCollapse(final boolean larger, final boolean animate) {
        if (this.collapsed) {
            this.handler.removeMessages(0);
            final Message message = this.handler.obtainMessage(
                    TouchAction.RESTORE_SINGLE_TOUCH_CONSTRAINTS.ordinal(), animate ? 1 : 0, 0);
            if (larger) {
                final long delay = this.getResources().getInteger(R.integer.segment_single_touch_constraints_application_duration);
                this.handler.sendMessageDelayed(message, delay);
            } else {
                message.sendToTarget();
            }
        }
    }

    /**
     * Returns true only when the layout actually switched; it needs both getView() and progressHolder, and
     * a request matching the current state changes nothing.
     */
    public final boolean setCollapsed(final boolean singleTouch, final boolean animate) {
        if (getView() != null) {
            final ProgressBarTarget progressHolder = this.progressHolder;
            if (progressHolder != null) {
                // Asking for the state already shown returns false without touching the layout or
                // the artwork.
                if (this.collapsed == singleTouch) {
                    return false;
                }
                final ProgressBarCompat progressBar = (ProgressBarCompat) progressHolder.getView();
                // The transition targets only these four views, and beginDelayedTransition must
                // come before applyTo so that the constraint change is animated.
                if (animate) {
                    final Context context = requireContext();
                    final androidx.transition.Transition transition = TransitionInflater.from(context).inflateTransition(singleTouch ? R.transition.segment_single_touch_enter : R.transition.segment_single_touch_exit);
                    transition.addTarget(titleView);
                    transition.addTarget(artistView);
                    transition.addTarget(bookmarkView);
                    transition.addTarget(progressBar);
                    TransitionManager.beginDelayedTransition(contentLayout, transition);
                }
                final ConstraintSet constraints;
                if (!singleTouch) {
                    constraints = this.constraints;
                } else {
                    // The single-touch state works on a clone, so this.constraints stays the base
                    // to return to; artwork reloads along with it.
                    constraints = new ConstraintSet();
                    constraints.clone(this.constraints);
                    applyConstraints(constraints, 0.5f);
                    loadArtwork();
                }
                constraints.applyTo(this.contentLayout);
                this.collapsed = singleTouch;
                return true;
            }
        }
        return false;
    }

    /**
     * Handler message codes: scheduleCollapse sends the ordinal as Message.what, and
     * CollapseHandlerCallback maps it back through values().
     */
    public enum TouchAction {
        RESTORE_SINGLE_TOUCH_CONSTRAINTS,
    }

    public static final int DEFAULT_STATE = 0;
}
