/*
 * Progress bar that paints extra decorations over the standard track: evenly spaced step markers,
 * landmark markers at chosen progress values, and a foreground drawable placed by gravity. The
 * constructor reads all of them from one styled attribute array and passes most of them through
 * the public setters. Because the gravity and tint setters create the holders on demand, the
 * foreground info and its tint info exist once construction ends. onDraw draws steps, then
 * landmarks (both only when determinate), then the foreground. Foreground bounds are worked out
 * lazily in drawForeground whenever onMeasure, onSizeChanged or setForegroundCompat raise the
 * needsBoundsUpdate flag.
 */
package com.dalrato.wfmu.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.constants.StyleableAttrs;
import androidx.appcompat.content.res.AppCompatResources;
import app.util2.ProgressBarUtils;
import app.util2.ViewUtils;
import app.util2.ViewUtils2;

import com.einzelcode.woofmoo.R;

import java.util.Map;
import java.util.Objects;

/** Progress bar that can also draw a foreground drawable, landmarks and evenly spaced steps.
 */
public final class ProgressBarCompat extends ProgressBar {

    /**
     * Passed as the fallback to ViewUtils2.porterDuffModeOf for every tint-mode attribute, and
     * returned by getForegroundTintModeCompat when no tint info exists.
     */
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    // FrameLayout
    @Nullable public ForegroundInfo foreground;

    // Landmarks, keyed by progress position.
    public final SparseArray<Landmark> landmarks = new SparseArray<>();
    /**
     * One drawable serves every landmark: its level and state are changed per landmark right
     * before each draw, so after drawing it keeps the settings of the last landmark drawn.
     */
    @Nullable public Drawable landmarksDrawable;
    /**
     * Kept so that a drawable set later through setLandmarksDrawable receives the same tint.
     */
    @Nullable public ColorStateList landmarksTint;

    // Visual dividers spaced along the progress track.
    @Nullable public Drawable stepDrawable;
    /**
     * Progress units between step markers; zero or a negative value turns step drawing off.
     */
    public int stepSize;
    /**
     * Only exact Gravity.TOP and Gravity.BOTTOM are matched in drawSteps; every other value,
     * including the CENTER default, centers the marker vertically.
     */
    public int stepGravity;

    public ProgressBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The indexes read below are positions in StyleableAttrs.BUTTON_ATTRS; the finally block
        // recycles the array even when a lookup throws.
        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.BUTTON_ATTRS, 0, 0);

        try {
            // Landmarks are visual, non-interactive points that can be placed at different positions along the bar.
            {
                int landmarksDrawableResId = ta.getResourceId(4, 0);
                // The drawable is installed before the tint so that setLandmarksTint can mutate
                // and tint it; a resource id of 0 means the attribute is absent.
                setLandmarksDrawable(landmarksDrawableResId == 0 ? null : AppCompatResources.getDrawable(context, landmarksDrawableResId));

                ColorStateList landmarksTint = ta.getColorStateList(5);
                setLandmarksTint(landmarksTint);
            }

            {
                int stepDrawableResId = ta.getResourceId(7, 0);

                Drawable stepDrawable = stepDrawableResId == 0 ? null : AppCompatResources.getDrawable(context, stepDrawableResId);
                this.stepDrawable = stepDrawable;

                if (stepDrawable != null) {
                    // mutate gives this instance its own state, so tinting it does not change
                    // other drawables loaded from the same resource.
                    stepDrawable.mutate();
                    ColorStateList tintList = ta.getColorStateList(10);
                    PorterDuff.Mode tintMode = ViewUtils2.porterDuffModeOf(ta.getInt(11, -1), DEFAULT_TINT_MODE);
                    stepDrawable.setTintList(tintList);
                    stepDrawable.setTintMode(tintMode);
                }

                stepSize = ta.getInt(8, 0);
                stepGravity = ta.getInt(9, Gravity.CENTER);
            }

            {
                int foregroundResId = ta.getResourceId(0, 0);
                // The drawable is installed before gravity and tint. Its own applyForegroundTint
                // call does nothing yet because no tint info exists, so the two tint setters below
                // apply the tint.
                setForegroundCompat(foregroundResId == 0 ? null : AppCompatResources.getDrawable(context, foregroundResId));

                int foregroundGravity = ta.getInt(1, 0);
                // An absent attribute yields 0, which differs from the FILL default of
                // ForegroundInfo, so setForegroundGravityCompat widens it to START | TOP and
                // stores that.
                setForegroundGravityCompat(foregroundGravity);

                ColorStateList foregroundTint = ta.getColorStateList(2);
                // Called even with a null list, which still sets hasTintList; applyForegroundTint
                // then passes null to setTintList, which clears any tint the drawable carried.
                setForegroundTintListCompat(foregroundTint);

                PorterDuff.Mode foregroundTintMode = ViewUtils2.porterDuffModeOf(ta.getInt(3, -1), DEFAULT_TINT_MODE);
                setForegroundTintModeCompat(foregroundTintMode);
            }

            {
                ColorStateList tint = ta.getColorStateList(6);
                // Tints only the layer with id secondary_background inside the progress drawable;
                // when the lookup returns null, the attribute has no effect.
                Drawable drawable = ProgressBarUtils.findLayerDrawable(this, R.id.secondary_background);
                if (drawable != null) {
                    drawable.setTintList(tint);
                }
            }
        } finally {
            ta.recycle();
        }
    }

    /**
     * Does nothing until a drawable and tint info both exist and at least one tint flag is set.
     * The drawable is mutated first and the mutated instance replaces the stored one, so the tint
     * does not spread to other users of the same resource.
     */
    public final void applyForegroundTint() {
        if (foreground != null && foreground.drawable != null && foreground.tintInfo != null) {
            final ForegroundTintInfo tintInfo = foreground.tintInfo;
            if (tintInfo.hasTintList || tintInfo.hasTintMode) {
                foreground.drawable = foreground.drawable.mutate();

                if (tintInfo.hasTintList) {
                    foreground.drawable.setTintList(tintInfo.tintList);
                }

                if (tintInfo.hasTintMode) {
                    foreground.drawable.setTintMode(tintInfo.tintMode);
                }

                // The drawable (or one of its children) may not have been
                // stateful before applying the tint, so let's try again.
                if (foreground.drawable.isStateful()) {
                    foreground.drawable.setState(getDrawableState());
                }
            }
        }
    }

    public final void drawForeground(Canvas canvas) {
        final Drawable foregroundDrawable = this.foreground != null
                ? this.foreground.drawable
                : null;

        if (foregroundDrawable != null) {
            // Bounds are recomputed only after onMeasure, onSizeChanged or setForegroundCompat
            // raise the flag, so ordinary redraws reuse layoutBounds.
            if (this.foreground.needsBoundsUpdate) {
                this.foreground.needsBoundsUpdate = false;
                final Rect paddingBounds = this.foreground.bounds;
                final Rect drawableBounds = this.foreground.layoutBounds;

                final int w = getWidth();
                final int h = getHeight();
                // The container is the whole view, with no padding subtracted. Gravity.apply
                // places a box of the drawable's intrinsic size inside it. With FILL it stretches
                // to w by h. With START | TOP on a 200 by 80 view, a 24 by 24 drawable lands at
                // 0,0,24,24 in left-to-right layout.
                paddingBounds.set(0, 0, w, h);
                Gravity.apply(this.foreground.gravity, foregroundDrawable.getIntrinsicWidth(),
                        foregroundDrawable.getIntrinsicHeight(), paddingBounds, drawableBounds, getLayoutDirection());
                foregroundDrawable.setBounds(drawableBounds);
            }
            foregroundDrawable.draw(canvas);
        }
    }

    /**
     * Draws each landmark at the horizontal spot of its key, so keys use the same units as
     * progress and max, and keys above max are clamped to max. A landmark shows the checked state
     * once progress reaches its position, otherwise the empty state.
     */
    public final void drawLandmarks(Canvas canvas) {
        if (landmarksDrawable == null || landmarks.size() == 0) return;

        final int progress = getProgress();
        final int max = getMax();
        final int width = getWidth();
        final int height = getHeight();

        for (int i = 0; i < landmarks.size(); i++) {
            int position = Math.min(max, landmarks.keyAt(i));
            Landmark landmark = landmarks.valueAt(i);

            // Level and state are both applied before getCurrent, so the child it returns reflects
            // the settings for this landmark.
            landmarksDrawable.setLevel(landmark.level);

            boolean selected = progress >= position;
            landmarksDrawable.setState(selected ? ViewUtils.STATE_CHECKED : EMPTY_STATE_SET);

            Drawable _current = landmarksDrawable.getCurrent();
            if (_current != null) {
                int intrinsicWidth = _current.getIntrinsicWidth();
                int intrinsicHeight = _current.getIntrinsicHeight();

                // Drawables without a positive intrinsic size are skipped, since the placement
                // below depends on that size.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Centers the drawable on the position's share of the full view width, with
                    // padding ignored. With max 100, position 25, width 400 and intrinsic width
                    // 20, left is 100 - 10 = 90.
                    int left = (int)((position / (float)max) * width) - (intrinsicWidth / 2);

                    int top;

                    if (landmark.gravity == Gravity.TOP) {
                        top = 0;
                    } else if (landmark.gravity == Gravity.BOTTOM) {
                        top = height - intrinsicHeight;
                    } else {
                        // Any gravity other than exactly TOP or BOTTOM centers vertically: height
                        // 40 and intrinsic height 10 give a top of 15.
                        top = (height / 2) - (intrinsicHeight / 2);
                    }

                    _current.setBounds(left, top, left + intrinsicWidth, top + intrinsicHeight);

                    // save and restore around the draw keep any canvas changes the drawable makes
                    // from affecting later draws.
                    canvas.save();
                    try {
                        _current.draw(canvas);
                    } finally {
                        canvas.restore();
                    }
                }
            }
        }
    }

    /**
     * Draws one marker at every multiple of stepSize that is strictly below max, so none appear at
     * 0 or at max. With max 100 and stepSize 25, markers sit at 25, 50 and 75. Each marker shows
     * the checked state once progress reaches it.
     */
    public final void drawSteps(Canvas canvas) {
        if (stepDrawable == null || stepSize <= 0) return;

        int position = stepSize;
        final int progress = getProgress();
        final int max = getMax();
        final int width = getWidth();
        final int height = getHeight();

        while (position < max) {
            boolean selected = progress >= position;
            // One drawable serves every marker, so its state is reset for each marker before
            // getCurrent picks the child to draw.
            stepDrawable.setState(selected ? ViewUtils.STATE_CHECKED : EMPTY_STATE_SET);

            Drawable _current = stepDrawable.getCurrent();
            int intrinsicWidth = _current.getIntrinsicWidth();
            int intrinsicHeight = _current.getIntrinsicHeight();

            if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                // Same placement formula as drawLandmarks: the marker is centered on position /
                // max of the full width.
                int left = (int)((position / (float)max) * width) - (intrinsicWidth / 2);

                int top;

                if (stepGravity == Gravity.TOP) {
                    top = 0;
                } else if (stepGravity == Gravity.BOTTOM) {
                    top = height - intrinsicHeight;
                } else {
                    top = (height / 2) - (intrinsicHeight / 2);
                }

                _current.setBounds(left, top, left + intrinsicWidth, top + intrinsicHeight);

                canvas.save();
                try {
                    _current.draw(canvas);
                } finally {
                    canvas.restore();
                }
            }

            // stepSize is positive past the guard at the top, so position grows on each pass and
            // the loop ends once it reaches max.
            position += stepSize;
        }
    }

    /**
     * Separate flags record whether a tint list or mode was ever set, so an explicitly set null
     * list is still applied while an unset one is left alone.
     */
    public static final class ForegroundTintInfo {
        @Nullable public ColorStateList tintList;
        @NonNull public PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;
        public boolean hasTintMode;
        public boolean hasTintList;
    }

    /**
     * bounds is the container passed to Gravity.apply and layoutBounds the resulting drawable
     * rectangle; both are final and reused on every recompute.
     */
    public static final class ForegroundInfo {
        public Drawable drawable;
        @Nullable
        public ForegroundTintInfo tintInfo;
        public int gravity = Gravity.FILL;

        /**
         * True when the foreground bounds must be recomputed before the next draw.
         */
        public boolean needsBoundsUpdate = true;
        @NonNull public final Rect bounds = new Rect();
        @NonNull public final Rect layoutBounds = new Rect();
    }

    /** A marker drawn at a progress position, using a drawable level and a vertical gravity.
     */
    public static final class Landmark {

        /**
         * level is passed to Drawable.setLevel and gravity picks the vertical placement in
         * drawLandmarks.
         */
        public final int level;
        public final int gravity;

        public Landmark(int level, int gravity) {
            this.level = level;
            this.gravity = gravity;
        }

        @Override
        public boolean equals(@Nullable Object o) {
            // Value equality on level and gravity, matching hashCode, so two landmarks built with
            // the same arguments compare equal.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Landmark landmark = (Landmark)o;
            return level == landmark.level &&
                    gravity == landmark.gravity;
        }

        @Override
        public int hashCode() {
            return Objects.hash(level, gravity);
        }
    }

    /**
     * Returns false and does nothing when the same instance is set again. A new drawable gets the
     * current landmarksTint, and requestLayout and invalidate follow so the next pass uses it.
     * Passing null turns landmark drawing off.
     */
    public boolean setLandmarksDrawable(Drawable landmarksDrawable) {
        if (landmarksDrawable == this.landmarksDrawable) return false;
        this.landmarksDrawable = landmarksDrawable;
        if (landmarksDrawable != null) landmarksDrawable.setTintList(this.landmarksTint);
        requestLayout();
        invalidate();
        return true;
    }

    /**
     * Each foreground getter falls back to a default when foreground info is missing: a null
     * drawable, START | TOP gravity, a null tint list, or DEFAULT_TINT_MODE.
     */
    public Drawable getForegroundCompat() {
        return foreground != null
                ? foreground.drawable
                : null;
    }

    public int getForegroundGravityCompat() {
        return foreground != null
                ? foreground.gravity
                : Gravity.START | Gravity.TOP;
    }

    public ColorStateList getForegroundTintListCompat() {
        return foreground != null && foreground.tintInfo != null
                ? foreground.tintInfo.tintList
                : null;
    }

    @NonNull
    public PorterDuff.Mode getForegroundTintModeCompat() {
        return foreground != null && foreground.tintInfo != null
                ? foreground.tintInfo.tintMode
                : DEFAULT_TINT_MODE;
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        // Steps and landmarks depend on getProgress and getMax, so they are drawn only in
        // determinate mode. The foreground is drawn last in both modes, above everything else.
        super.onDraw(canvas);
        if (!isIndeterminate()) {
            drawSteps(canvas);
            drawLandmarks(canvas);
        }
        drawForeground(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (foreground != null && foreground.drawable != null) {
            Drawable foregroundDrawable = foreground.drawable;
            // Full-size bounds are set here, but drawForeground replaces them with gravity-based
            // bounds because the flag below is raised.
            foregroundDrawable.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());

            // Recompute the gravity-based bounds on the next draw.
            if (this.foreground != null) this.foreground.needsBoundsUpdate = true;

            invalidate();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (foreground != null && foreground.drawable != null) {
            Drawable foregroundDrawable = foreground.drawable;
            // Same steps as onMeasure, using the new size passed in.
            foregroundDrawable.setBounds(0, 0, w, h);

            // Recompute the gravity-based bounds on the next draw.
            if (this.foreground != null) this.foreground.needsBoundsUpdate = true;

            invalidate();
        }
    }

    /**
     * Setting null when no foreground info exists creates nothing, and setting the current
     * instance again is a no-op. The old drawable is hidden, loses this view as its callback and
     * has its scheduled frames dropped, so it can no longer invalidate or animate through this
     * view.
     */
    public void setForegroundCompat(Drawable drawable) {
        if (foreground == null) {
            if (drawable == null) {
                // Nothing to do.
                return;
            } else {
                foreground = new ForegroundInfo();
            }
        }

        if (drawable == foreground.drawable) {
            return;
        }

        if (foreground.drawable != null) {
            if (isAttachedToWindow()) {
                foreground.drawable.setVisible(false, false);
            }

            foreground.drawable.setCallback(null);
            unscheduleDrawable(foreground.drawable);
        }

        foreground.drawable = drawable;
        foreground.needsBoundsUpdate = true;

        if (drawable != null) {
            // Drawable.setLayoutDirection exists only from API 23, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                drawable.setLayoutDirection(getLayoutDirection());
            }

            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }

            // The tint is applied after the state is set; if tinting makes the drawable stateful,
            // applyForegroundTint sets the state again.
            applyForegroundTint();

            if (isAttachedToWindow()) {
                // Visible only when the window is visible and the view and all its ancestors are
                // shown; when the view is not attached, visibility is left unchanged.
                drawable.setVisible((getWindowVisibility() == VISIBLE) && isShown(), false);
            }

            // The callback is set last so that invalidation requests reach this view, where
            // verifyDrawable accepts them.
            drawable.setCallback(this);
        }

        requestLayout();
        invalidate();
    }

    /**
     * Creates foreground info if needed. When the new value differs from the stored one, it fills
     * in missing axes: no horizontal bits gets START and no vertical bits gets TOP, so
     * CENTER_VERTICAL becomes START | CENTER_VERTICAL. The comparison uses the value before
     * filling. The bounds flag is raised by onMeasure during the layout pass requested here.
     */
    public void setForegroundGravityCompat(int gravity) {
        if (foreground == null) {
            foreground = new ForegroundInfo();
        }

        if (foreground.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.START;
            }

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity |= Gravity.TOP;
            }

            foreground.gravity = gravity;

            requestLayout();
        }
    }

    /**
     * Stores the list and marks it as set even when it is null, then applies it at once. Before a
     * drawable exists, the tint waits and is applied by setForegroundCompat.
     */
    public void setForegroundTintListCompat(ColorStateList tintList) {
        if (foreground == null) {
            foreground = new ForegroundInfo();
        }

        if (foreground.tintInfo == null) {
            foreground.tintInfo = new ForegroundTintInfo();
        }

        foreground.tintInfo.tintList = tintList;
        foreground.tintInfo.hasTintList = true;

        applyForegroundTint();
    }

    /**
     * Same pattern as setForegroundTintListCompat, for the mode.
     */
    public void setForegroundTintModeCompat(PorterDuff.Mode tintMode) {
        if (foreground == null) {
            foreground = new ForegroundInfo();
        }

        if (foreground.tintInfo == null) {
            foreground.tintInfo = new ForegroundTintInfo();
        }

        foreground.tintInfo.tintMode = tintMode;
        foreground.tintInfo.hasTintMode = true;

        applyForegroundTint();
    }

    /**
     * Replaces all landmarks, and null clears them. The SparseArray keeps keys sorted, so drawing
     * goes in ascending position order. A null key in the map throws when it is unboxed to int.
     */
    public void setLandmarks(@Nullable Map<? extends Integer, ? extends Landmark> landmarks) {
        this.landmarks.clear();
        if (landmarks != null) {
            for (Map.Entry<? extends Integer, ? extends Landmark> entry : landmarks.entrySet()) {
                int position = entry.getKey();
                Landmark landmark = entry.getValue();
                this.landmarks.put(position, landmark);
            }
            invalidate();
        } else {
            invalidate();
        }
    }

    public void setLandmarksTint(@Nullable ColorStateList landmarksTint) {
        this.landmarksTint = landmarksTint;
        // mutate comes before the tint, so other drawables from the same resource keep their own
        // tint.
        if (landmarksDrawable != null) landmarksDrawable.mutate().setTintList(landmarksTint);
    }

    /**
     * Accepting the foreground drawable lets its invalidate and scheduling calls, routed through
     * the callback set in setForegroundCompat, redraw this view.
     */
    @Override
    public boolean verifyDrawable(@NonNull Drawable who) {
        return foreground != null
                && foreground.drawable == who
                || super.verifyDrawable(who);
    }
}
