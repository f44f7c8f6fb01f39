/*
 * Draws a circular dial whose ring, progress layers, tick marks, landmark labels and thumb are all
 * rotated around the view centre according to integer values kept per id. setValueInternal is the
 * central write path: it clamps a value, stores it, notifies the listener, then animates it or
 * pushes it into drawable levels, and for the main progress also derives the landmark progress and
 * landmark duration values. onLayout must run before drawing or hit testing is meaningful, because
 * it computes touchRadius, tickOffset, labelRadius, thumbRadius, the clip path and drawable bounds
 * from the padded size. Touches decide whether the parent may intercept, end drags on up or
 * cancel, and then go to a gesture detector; min, max, values and levels survive recreation
 * through SavedState.
 */
package com.dalrato.wfmu.widget;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.einzelcode.woofmoo.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import app.widget.DialAnimatorCleanup;
import app.widget.DialGestureListener;
import app.widget.DialValueProperty;

import app.util.AppHelpers;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.ArraySet;
import androidx.core.view.GestureDetectorCompat;

import app.constants.StyleableAttrs;
import app.util2.ViewUtils;
import androidx.appcompat.widget.DrawableUtils;
import app.util2.ParcelableSparseIntArray;
import app.widget.AbsentKeyPredicate;
import app.widget.DrawableArrayFactory;
import app.widget.IdSetPredicate;
import app.widget.TypedArrayIntReader;

import com.annimon.stream.IntStream;
import com.annimon.stream.Stream;

import com.annimon.stream.function.IntUnaryOperator;

import com.annimon.stream.operator.IntSorted;
import com.annimon.stream.ComparatorCompat;
import com.annimon.stream.operator.IntMap;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.internal.Operators;

/**
 * Square dial view that also acts as the callback of its own drawables; every value is clamped to
 * the range from minValue to maxValue before it is stored.
 */
@SuppressWarnings({"WeakerAccess", "deprecation"})
public final class DialControl extends View implements Drawable.Callback {
    public static final int zero = 0;

    // Callbacks for the dial's touch gestures and value changes; onCancel receives cancelValue as
    // its last argument.
    public interface OnInteractionListener {
        boolean onTouchDown(DialControl control, MotionEvent event);
        boolean onTouchMove(DialControl control, MotionEvent event);
        void onPress(DialControl control, MotionEvent event);
        void onCancel(DialControl control, MotionEvent event, int clickValue);
        void onRelease(DialControl control, MotionEvent event);
        void onProgressChanged(DialControl control, int id, int progress, int oldProgress, boolean fromUser);
        void onRangeChanged(DialControl control, int min, int max);
    }

    public GestureDetectorCompat gestureDetector;

    public float tickOffset;
    public float labelRadius;

    public int[] tickLevels = new int[2];
    // Current value per id: android.R.id.progress, android.R.id.secondaryProgress, the landmark
    // ids and any layer ids of the progress drawable; absent ids read as 0.
    public final ParcelableSparseIntArray progressValues = new ParcelableSparseIntArray(6);
    // Optional per-id values that valueFor prefers over progressValues, clamped on read by
    // clampedOverride.
    public final ParcelableSparseIntArray valueOverrides = new ParcelableSparseIntArray(6);
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    // Per-id rotation offsets; updateDrawableLevels turns them into RotateDrawable levels, and
    // drawLabels adds the progress entry to each label position.
    public final ParcelableSparseIntArray levels = new ParcelableSparseIntArray(6);
    // One reusable animator per id, created lazily on the first animated change of that id.
    public final SparseArray<ValueAnimator> animators = new SparseArray<>(6);

    // Landmark positions in value units mapped to the level shown by landmarksDrawable for that
    // label.
    public final TreeMap<Integer, Integer> landmarks = new TreeMap<>();
    // Starts empty on every SDK level; updateLandmarkRange later replaces it with a live subMap
    // view of landmarks.
    public NavigableMap<Integer, Integer> visibleLandmarks =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? new TreeMap<>() : Collections.emptyNavigableMap();

    public float aspectRatio;
    public boolean allowsOutsideDrag;

    public int minValue;
    public int maxValue;
    public int unitSize;

    public float thumbScale;
    public float thumbFraction;
    public float thumbRadius;

    public float touchRadius;
    public float spread;
    public double touchAngle;
    public double lastAngle;

    public float rotationOffset;
    public int tickCount;

    public OnInteractionListener interactionListener;

    public int startOffset;

    public boolean dragging;
    public int cancelValue;

    public Drawable progressDrawable;
    public Drawable landmarksDrawable;
    public Drawable thumbDrawable;
    public Drawable tickDrawable;
    public Drawable ringDrawable;
    public Drawable[] allDrawables;

    public ColorStateList progressTint;
    public ColorStateList landmarksTint;
    public ColorStateList thumbTint;

    public DialControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Context context0 = getContext();
        final TypedArray styled = context0.obtainStyledAttributes(
                attrs, StyleableAttrs.DIAL_ATTRS, 0, 0);
        final Resources.Theme theme = context0.getTheme();
        final Resources res = getResources();

        try {
            // A non-positive aspectRatio leaves padding untouched in onLayout.
            aspectRatio = styled.getFloat(11, 0);

            setEnabled(styled.getBoolean(0, isEnabled()));
            allowsOutsideDrag = styled.getBoolean(6, true);

            // Clamps min to be non-negative and max to be at least min, so later divisions by
            // maxValue only see zero when both are zero.
            minValue = Math.max(0, styled.getInt(10, 0));
            maxValue = Math.max(minValue, styled.getInt(1, 100));
            unitSize = styled.getInt(23, 0);
            startOffset = styled.getInt(13, 0);

            final int tickResId = styled.getResourceId(19, 0);
            if (tickResId == 0) {
                tickDrawable = AppHelpers.getDialDrawable(context0, R.drawable.ll_shadowed__dial_tick_24dp);
            } else {
                tickDrawable = AppCompatResources.getDrawable(context0, tickResId);
            }
            if (tickDrawable != null) {
                tickDrawable.setTintList(styled.getColorStateList(22));
            }

            tickCount = styled.getInt(20, 0);

            // Divisors that pick the level of each tick
            tickLevels = Operators.toIntArray(new IntSorted(new IntMap(
                    IntStream.of(16, 17).iterator(),
                    new TypedArrayIntReader(styled))));

            // A missing or zero scale falls back to 2, which keeps the division in onLayout away
            // from zero.
            thumbScale = styled.getFloat(21, 2);
            if (thumbScale == 0) thumbScale = 2;

            // Both starting values are clamped into the range, so a layout value outside it lands
            // on the nearest bound.
            progressValues.put(android.R.id.progress, Math.min(maxValue, Math.max(minValue,
                    styled.getInt(2, minValue))));
            progressValues.put(android.R.id.secondaryProgress, Math.min(maxValue, Math.max(minValue,
                    styled.getInt(3, minValue))));
            final int progressResId = styled.getResourceId(4, 0);
            // Runs before the progress tint is read, so the tint is applied afterwards in the
            // block that follows.
            setProgressDrawable(progressResId == 0 ? null : AppCompatResources.getDrawable(context0, progressResId));

            final int thumbResId = styled.getResourceId(5, 0);
            setThumbDrawable(AppCompatResources.getDrawable(context0,
                    thumbResId == 0 ? R.drawable.ic_dial_thumb_triangle_activated_black_16dp : thumbResId));
            setThumbTint(styled.getColorStateList(15));

            thumbFraction = styled.getFraction(14, 1, 1, 0.25f);

            progressTint = styled.getColorStateList(25);
            if (styled.hasValue(26)) {
                tintMode = DrawableUtils.parseTintMode(styled.getInt(26, -1), tintMode);
            }
            if (progressDrawable != null) {
                progressDrawable.setTintList(progressTint);
                progressDrawable.setTintMode(tintMode);
            }

            final int ringResId = styled.getResourceId(24, 0);
            final Drawable ring = ringResId == 0 ? null : AppCompatResources.getDrawable(context0, ringResId);
            // The ring is set inline rather than through a setter; clearing allDrawables makes
            // getDrawables rebuild the cache with the ring included.
            if (ring != ringDrawable) {
                ringDrawable = ring;

                allDrawables = null;

                if (ring != null) {
                    ring.setCallback(this);
                    ringDrawable.setTintList(progressTint);
                    ringDrawable.setTintMode(tintMode);
                }
                requestLayout();
                invalidate();
            }

            final int landmarkResId = styled.getResourceId(7, 0);
            setLandmarksDrawable(landmarkResId != 0 ? AppCompatResources.getDrawable(context0, landmarkResId) : null);
            setLandmarksTint(styled.getColorStateList(9));
            spread = styled.getFloat(8, 2);
            // Zero is replaced by 2, as for thumbScale.
            if (spread == 0) spread = 2;

            rotationOffset = styled.getFloat(12, 0);
        } finally {
            // The TypedArray is recycled even when reading an attribute throws.
            styled.recycle();
        }

        setOutlineProvider(outlineProvider);

        gestureDetector = new GestureDetectorCompat(
                getContext(), new DialGestureListener(this));
        // Long press is turned off so a held finger stays a drag or press gesture.
        gestureDetector.setIsLongpressEnabled(false);
    }

    // All non-null drawables of this view, cached until a drawable is replaced
    private Drawable[] getDrawables() {
        if (allDrawables == null) {
            // Nulls are dropped, so the cached array holds between zero and five drawables in this
            // fixed order.
            allDrawables = (Drawable[]) Stream.of(new Drawable[]{
                    landmarksDrawable, thumbDrawable, tickDrawable, ringDrawable, progressDrawable
            }).withoutNulls().toArray(DrawableArrayFactory.instance);
        }
        return allDrawables;
    }

    // Largest of the four paddings; used as a uniform inset so the dial stays a circle even with
    // uneven padding.
    private int getMaxPadding() {
        return Math.max(
                getPaddingLeft(), Math.max(
                        getPaddingTop(), Math.max(
                                getPaddingRight(), getPaddingBottom())));
    }

    public final void drawLabels(@NonNull Canvas canvas) {
        final Drawable landmarksDrawable = this.landmarksDrawable;
        if (landmarksDrawable == null) {
            return;
        }

        // One full turn of the dial covers unitSize values, or the whole range when unitSize is 0;
        // with both 0 nothing is drawn.
        final int labelKey = unitSize != 0 ? unitSize : maxValue;
        if (labelKey == 0) {
            return;
        }
        final float cx = getWidth() / 2.f, cy = getHeight() / 2.f;

        final int progress = rawValue(android.R.id.progress);
        final Context context = getContext();

        for (Map.Entry<Integer, Integer> entry : visibleLandmarks.entrySet()) {
            final int key = entry.getKey();
            final int level = entry.getValue();

            // Labels at or below the current progress are drawn in the checked state.
            final int state[] = progress >= key
                    ? ViewUtils.STATE_CHECKED
                    : EMPTY_STATE_SET;

            landmarksDrawable.setLevel(level);
            landmarksDrawable.setState(state);

            final Drawable drawable = landmarksDrawable.getCurrent();

            int w = drawable.getIntrinsicWidth();
            int h = drawable.getIntrinsicHeight();

            if (w <= 0 || h <= 0) {
                continue;
            }
            // The intrinsic size is converted with pxToDp before it is used as bounds.
            w = (int) AppHelpers.pxToDp(context, w);
            h = (int) AppHelpers.pxToDp(context, h);

            // The label is centred on a point labelRadius to the right of centre; the canvas
            // rotation then carries it to its angle.
            final int l = (int) (cx + labelRadius - w / 2f);
            final int t = (int) (cy - h / 2f);
            final int r = l + w;
            final int b = t + h;

            landmarksDrawable.setBounds(l, t, r, b);

            // Angle is the key's position within one turn, shifted by the progress rotation level;
            // for key 30, level 0 and labelKey 100 this gives 30 / 100 * 360 = 108 degrees.
            final float degs = ((key + levels.get(android.R.id.progress)) % labelKey) /
                    ((float) labelKey) * 360f;

            canvas.save();
            try {
                canvas.rotate(degs, cx, cy);
                // The extra 90 degree turn about the label's own centre orients it relative to the
                // radius it sits on.
                canvas.rotate(90, 0.5f * w + l, 0.5f * h + t);
                drawable.draw(canvas);
            } finally {
                canvas.restore();
            }
        }
    }

    public final void drawThumb(@NonNull Canvas canvas) {
        if (thumbDrawable == null || thumbDrawable.getBounds().isEmpty()) {
            return;
        }

        final float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Same turn size rule as drawLabels.
        final int labelKey = this.unitSize != 0 ? this.unitSize : this.maxValue;

        // Uses valueFor, so an override, not the stored progress, positions the thumb when one
        // exists.
        final int value = valueFor(android.R.id.progress);
        // The fractional part of value / labelKey sets the angle; value 250 with labelKey 100
        // gives 2.5 % 1 = 0.5, which is 180 degrees.
        float deg = labelKey == 0
                ? 0.f
                : ((float) value / labelKey % 1) * 360f;

        canvas.save();
        try {
            // The thumb bounds set in onLayout sit at the unrotated position to the right of
            // centre, so rotating the canvas moves the thumb to the value's angle.
            canvas.rotate(deg, cx, cy);
            thumbDrawable.draw(canvas);
        } finally {
            canvas.restore();
        }
    }

    public final void drawTicks(@NonNull Canvas canvas) {
        if (tickDrawable == null) return;
        if (tickCount == 0) return;

        final float cx = getWidth() / 2.f, cy = getHeight() / 2.f;

        final int value = rawValue(android.R.id.progress);
        final int labelKey = unitSize != 0 ? unitSize : maxValue;
        // Value step between adjacent ticks; labelKey 100 with 10 ticks gives 10.
        final int values2NextMajorTick = labelKey / tickCount;

        // Start of the turn that holds the current value; value 250 with labelKey 100 gives 200,
        // and ticks stop once this position passes maxValue.
        int pos2 = labelKey != 0
                ? value / labelKey * labelKey
                : 0;

        for (int i = 0; i < tickCount && pos2 <= maxValue; ++i, pos2 += values2NextMajorTick) {
            // Level is the index of the first divisor that divides the tick number
            int level = 0;
            // With tickLevels {2, 5}, tick 0 gets level 0, tick 5 gets level 1 since 5 % 2 != 0
            // but 5 % 5 == 0, and tick 3 keeps level 0 because no divisor matches.
            for (int j = 0; j < tickLevels.length; ++j) {
                final int tmpLevel = tickLevels[j];
                if (tmpLevel != 0 && i % tmpLevel == 0) {
                    level = j;
                    break;
                }
            }

            tickDrawable.setLevel(level);
            final Drawable current = tickDrawable.getCurrent();

            if (current == null) {
                continue;
            }

            final int w = current.getIntrinsicWidth(), h = current.getIntrinsicHeight();
            if (w <= 0 || h <= 0) {
                continue;
            }

            // Ticks start tickOffset to the right of centre and are then rotated into place.
            final int l = (int) (cx + tickOffset);
            final int t = (int) (cy - h / 2);
            final int r = l + w;
            final int b = t + h;

            tickDrawable.setBounds(l, t, r, b);

            // Ticks are spread evenly over the full circle regardless of the value step.
            float deg = i / ((float) tickCount) * 360;

            canvas.save();
            try {
                canvas.rotate(deg, cx, cy);
                tickDrawable.draw(canvas);
            } finally {
                canvas.restore();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // The decision is made once per gesture, at the first touch.
        if (action == MotionEvent.ACTION_DOWN) {
            final ViewParent parent = getParent();
            if (parent != null && isEnabled() && isClickable()) {
                final float x = event.getX();
                final float y = event.getY();
                // Find touched item
                boolean block;
                // A touch on the thumb always keeps the parent from intercepting; elsewhere it
                // blocks only when outside drags are disabled and the touch is within the dial.
                if (isOnThumb(x, y)) {
                    block = true;
                } else {
                    block = !allowsOutsideDrag && isNearCenter(x, y);
                }
                parent.requestDisallowInterceptTouchEvent(block);
            }
        }
        // The event still goes through normal dispatch, so onTouchEvent sees it either way.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
        final int[] state = getDrawableState();
        final Drawable[] drawables = getDrawables();

        boolean changed = false;
        for (Drawable drawable : drawables) {
            // |= rather than || so every drawable receives the new state, not only those before
            // the first change.
            changed |= drawable.setState(state);
        }

        if (changed) invalidate();
    }

    public final void drawRing(@NonNull Canvas canvas) {
        if (ringDrawable == null) return;

        final int value = rawValue(android.R.id.progress);
        final int maxValue = unitSize != 0 ? unitSize : this.maxValue;
        // rotationOffset is subtracted because onDraw has already rotated the canvas by it, so the
        // ring turns only with the progress; value 25 with a turn of 100 gives 90 degrees before
        // that subtraction.
        float deg = (maxValue == 0 ? 0 : (value / ((float) maxValue) % 1) * 360) - rotationOffset;

        final float cx = getWidth() / 2, cy = getHeight() / 2;

        canvas.save();
        try {
            canvas.rotate(deg, cx, cy);
            // The clip path is only filled in onLayout when a ring and a background exist;
            // otherwise the ring is drawn unclipped.
            if (!clipPath.isEmpty())
                canvas.clipPath(clipPath);
            ringDrawable.draw(canvas);
        } finally {
            canvas.restore();
        }
    }

    // Returns the angle in radians from the view centre, in the range -pi to pi, with 0 pointing
    // right and positive angles turning clockwise on screen because y grows downward.
    public final double angleAt(float x, float y) {
        final float w = getWidth(), h = getHeight();
        final float cX = w / 2f, cY = h / 2f;

        final float dX = x - cX, dY = y - cY;
        return Math.atan2(dY, dX);
    }

    // Override first, clamped to the range; otherwise the stored value, which is 0 for an id never
    // set.
    public final int valueFor(int id) {
        final Integer override = clampedOverride(id);
        return override == null ? progressValues.get(id) : override;
    }

    /** Retrieves the lower limit of the range of this progress bar. */
    public int getMin() {
        return minValue;
    }

    /** Retrieves the max limit of the range of this progress bar. */
    public int getMax() {
        return maxValue;
    }

    /** Returns the base drawable. */
    public Drawable getProgressDrawable() {
        return progressDrawable;
    }

    public int getUnitSize() {
        return unitSize;
    }

    // Unlike valueFor, ignores overrides.
    public int rawValue(int id) {
        return progressValues.get(id);
    }

    @Nullable
    public final Integer clampedOverride(int id) {
        // A negative index means no override is stored for the id.
        final int index = valueOverrides.indexOfKey(id);
        if (index < 0) return null;
        final int value = valueOverrides.valueAt(index);
        return Math.max(minValue, Math.min(maxValue, value));
    }

    public void setBackgroundHotspot(float x, float y) {
        final Drawable d = getBackground();
        if (d != null) d.setHotspot(x, y);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        final Drawable[] drawables = getDrawables();
        for (Drawable d : drawables) {
            d.jumpToCurrentState();
        }
    }

    public boolean setLandmarksDrawable(Drawable drawable) {
        // Returns false for the same instance, leaving layout and drawing untouched.
        if (drawable == landmarksDrawable) {
            return false;
        }
        landmarksDrawable = drawable;
        if (drawable != null) {
            drawable.setTintList(landmarksTint);
        }
        requestLayout();
        invalidate();
        return true;
    }

    public void setLevelFor(int level, int key) {
        // An absent key reads as 0, so setting level 0 on a new key stores nothing.
        if (level == levels.get(key)) {
            return;
        }

        levels.put(key, level);

        // Only redraws when a drawable level actually moved.
        if (updateDrawableLevels(key)) {
            invalidate();
        }
    }

    public final void setValueInternal(
            int progress,
            boolean animate,
            boolean fromUser,
            int id) {
        // An absent id reads as 0, which is the old value passed to the listener.
        final int oldProgress = progressValues.get(id);
        final int clampedProgress = Math.min(maxValue, Math.max(minValue, progress));
        // An unchanged clamped value stops here: no listener call, no animation, no landmark
        // update.
        if (oldProgress == clampedProgress) {
            return;
        }
        progressValues.put(id, clampedProgress);
        // The listener sees the clamped value before any drawable level is updated.
        @Nullable final OnInteractionListener listener = interactionListener;
        if (listener != null) {
            listener.onProgressChanged(this, id, clampedProgress, oldProgress, fromUser);
        }
        if (id == android.R.id.progress) {
            final int unitSize = this.unitSize != 0 ? this.unitSize : this.maxValue;
            // True when the value moved into a different turn; with unit 100, going from 95 to 105
            // compares 0 with 100, so the visible landmarks are recomputed.
            boolean rangeChanged = unitSize != 0 && oldProgress / unitSize * unitSize != rawValue(android.R.id.progress) / unitSize * unitSize;
            if (rangeChanged) {
                updateLandmarkRange();
            }
            // Redraws for a turn change, or for any change while the dial is interactive and has a
            // thumb.
            if (rangeChanged || isEnabled() && isClickable() && thumbDrawable != null) {
                invalidate();
            }
        }
        if (animate) {
            ValueAnimator anim = animators.get(id);
            if (anim == null) {
                // The inflated animator is cloned so each id gets its own instance, then bound to
                // this view through a property carrying the id.
                anim = (ObjectAnimator) AnimatorInflater.loadAnimator(
                        getContext(), R.animator.dial_progress_change).clone();
                anim.setTarget(this);
                ((ObjectAnimator) anim).setProperty(new DialValueProperty(
                        this,
                        Integer.class,
                        "progressProperty",
                        id));
                anim.addListener(new DialAnimatorCleanup(this, id));
                animators.put(id, anim);
            }
            // Each animated change runs from the stored old value to the new clamped one,
            // restarting the cached animator.
            anim.setIntValues(oldProgress, clampedProgress);
            anim.start();

        } else {
            // A change of main progress also refreshes the secondary layer, whose level is clamped
            // against the main progress.
            final boolean levelChanged = id == android.R.id.progress
                    ? updateDrawableLevels(android.R.id.progress, android.R.id.secondaryProgress)
                    : updateDrawableLevels(id);
            if (levelChanged) {
                invalidate();
            }
        }

        if (id == android.R.id.progress) {
            // Landmark progress is the distance from the last landmark at or below the value, and
            // landmark duration is the room until the next landmark, capped at the end of the
            // current turn.
            Integer landmark = landmarks.floorKey(clampedProgress);
            final int progress2;
            final int clampedSecondary;
            if (landmark == null) {
                progress2 = 0;
                clampedSecondary = 0;
            } else {
                final int totalValue = unitSize != 0 ? unitSize : maxValue;
                final int boundsLower = (clampedProgress / totalValue) * totalValue;
                // A landmark from an earlier turn is moved up to the start of the current turn;
                // with landmarks {20, 50} and unit 100, value 130 uses 100, so progress2 is 30.
                landmark = Math.max(landmark, boundsLower);

                Integer i2 = landmarks.higherKey(clampedProgress);
                progress2 = clampedProgress - landmark;
                if (i2 == null) {
                    clampedSecondary = progress2;
                } else {
                    final int sectionDuration = totalValue;
                    final int landmarkOffset = landmark % sectionDuration;
                    final int landmarkDuration = i2 - landmark;
                    // With landmarks {20, 50, 130}, unit 100 and value 60: landmark 50, next 130,
                    // offset 50, so duration is min(100 - 50, 80) = 50 and progress2 is 10.
                    clampedSecondary = Math.min(sectionDuration - landmarkOffset, landmarkDuration);
                }
            }

            // These nested calls use ids other than the main progress, so they never reach this
            // block again.
            setValueInternal(progress2, animate, false,
                    R.id.landmark_progress);
            setValueInternal(clampedSecondary, animate, false,
                    R.id.landmark_duration);

            // The landmark position becomes the rotation level of both landmark layers.
            if (landmark != null) {
                setLevelFor(landmark, R.id.landmark_progress);
                setLevelFor(landmark, R.id.landmark_duration);
            }
        }
    }

    public boolean setThumbDrawable(Drawable drawable) {
        // Returns false for the same instance; the bounds for a new thumb are only set on the next
        // layout that reports a change.
        if (drawable == thumbDrawable) {
            return false;
        }
        thumbDrawable = drawable;
        if (drawable != null) {
            drawable.setTintList(thumbTint);
        }
        requestLayout();
        invalidate();
        return true;
    }

    public final boolean isNearCenter(float x, float y) {
        final Resources res = getResources();
        final float cx = getWidth() / 2.f, cy = getHeight() / 2.f;
        // Distance from the centre in pixels.
        final double distance = Math.hypot(x - cx, y - cy);
        final float touchTarget = res.getDimension(R.dimen.min_touch_target);
        // Allows half a minimum touch target beyond the dial radius.
        return distance - touchTarget / 2 <= touchRadius; // inside the button
    }

    public final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, Outline outline) {
            // The outline is the same circle, inset by the largest padding, that bounds the touch
            // area.
            final Rect bounds = new Rect(0, 0, getWidth(), getHeight());
            final int margin = getMaxPadding();
            bounds.inset(margin, margin);
            outline.setOval(bounds);
        }
    };

    // Circle of radius touchRadius at the centre, rebuilt in onLayout; empty until then.
    public final Path clipPath = new Path();

    @Override
    public synchronized void onDraw(Canvas canvas) {
        canvas.save();
        try {
            // The whole dial, including ring, ticks, labels and thumb, is turned by
            // rotationOffset.
            if (rotationOffset != 0) {
                final float cx = getWidth() / 2.f, cy = getHeight() / 2.f;
                canvas.rotate(rotationOffset, cx, cy);
            }

            // Drawing order fixes stacking: ring first, then progress layers, ticks, labels and
            // the thumb on top.
            drawRing(canvas);

            if (progressDrawable != null) {
                canvas.save();
                try {
                    // onLayout places the progress bounds at the origin, so the canvas is shifted
                    // by the padding here.
                    canvas.translate(getPaddingLeft(), getPaddingTop());
                    progressDrawable.draw(canvas);
                } finally {
                    canvas.restore();
                }
            }

            drawTicks(canvas);

            drawLabels(canvas);

            drawThumb(canvas);
        } finally {
            canvas.restore();
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Re-calculate sizing if view bounds change
        if (changed) {
            if (aspectRatio > 0) {
                // Padding is the size divided by aspectRatio; a 400 pixel wide view with ratio 4
                // gets 100 pixels of horizontal padding.
                int hPadding = (int) ((right - left) / aspectRatio);
                int vPadding = (int) ((bottom - top) / aspectRatio);
                setPadding(hPadding, vPadding, hPadding, vPadding);
            }

            final int w = getWidth(), h = getHeight();
            final int cx = w / 2, cy = h / 2;

            int padding = getMaxPadding();
            // Radius of the padded circle; 400 pixels wide with padding 20 gives 180, and it never
            // goes negative.
            touchRadius = Math.max(0, cx - padding);

            final Rect bounds = new Rect();

            final Drawable background = getBackground();
            if (background instanceof LayerDrawable) {
                // The background is mutated so the layer insets do not change other users of the
                // same drawable.
                final LayerDrawable layerBg = (LayerDrawable) background.mutate();
                bounds.set(0, 0, w, h);
                bounds.inset(padding, padding);

                final int N = layerBg.getNumberOfLayers();
                for (int i = 0; i < N; ++i) {
                    layerBg.setLayerInset(i, padding, padding, padding, padding);
                }
            }

            if (progressDrawable != null) {
                bounds.set(0, 0, w, h);
                bounds.inset(padding, padding);
                // Size is the padded square, but placed at the origin to match the translation in
                // onDraw.
                bounds.offsetTo(0, 0);
                progressDrawable.setBounds(bounds);
            }

            if (ringDrawable != null) {
                bounds.set(0, 0, w, h);
                bounds.inset(padding, padding);
                ringDrawable.setBounds(bounds);

                clipPath.reset();
                // The clip circle is only built when a background exists.
                if (getBackground() != null)
                    clipPath.addCircle(cx, cy, touchRadius, Path.Direction.CW);
            }

            // With thumbScale 2 the ticks start at touchRadius; larger scales move them inward.
            tickOffset = touchRadius * 2f / thumbScale;
            // Labels sit halfway between touchRadius and tickOffset, so with the default scale
            // they share the tick radius.
            labelRadius = touchRadius + ((tickOffset - touchRadius) / 2f);
            // thumbFraction 0.25 with touchRadius 180 places the thumb 135 pixels from centre.
            thumbRadius = touchRadius - thumbFraction * touchRadius;

            if (thumbDrawable != null) {
                bounds.set(0, 0,
                        thumbDrawable.getIntrinsicWidth(), thumbDrawable.getIntrinsicHeight());
                bounds.offset((int) thumbRadius, 0);
                // The thumb is centred on the point thumbRadius to the right of centre; drawThumb
                // rotates it from there.
                bounds.offset(cx - bounds.width() / 2, cy - bounds.height() / 2);
                thumbDrawable.setBounds(bounds);
            }

        }
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Don't pay for what we don't use.
        return false;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Always a circle
        int dimen = Math.min(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        setMeasuredDimension(dimen, dimen);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ds = (SavedState) state;
        super.onRestoreInstanceState(ds.getSuperState());
        minValue = ds.minValue;
        maxValue = ds.maxValue;
        final SparseIntArray valueArray = ds.progressValues;
        // Saved values are merged in; ids missing from the saved state keep their current values.
        for (int i = 0, N = valueArray.size(); i < N; ++i) {
            final int key = valueArray.keyAt(i);
            final int value = valueArray.valueAt(i);
            progressValues.put(key, value);
        }
        // Levels are refreshed once after the values and again after the saved rotation levels are
        // restored.
        refreshAllLevels();
        updateLandmarkRange();
        invalidate();
        final SparseIntArray levelArray = ds.levels;
        for (int i = 0, N = levelArray.size(); i < N; ++i) {
            final int key = levelArray.keyAt(i);
            final int value = levelArray.valueAt(i);
            levels.put(key, value);
        }
        refreshAllLevels();
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // A null super state is replaced with the empty state so the constructor receives a
        // non-null argument.
        SavedState ss = new SavedState(superState == null ? View.BaseSavedState.EMPTY_STATE : superState);
        ss.minValue = minValue;
        ss.maxValue = maxValue;
        // The saved state holds the view's own arrays, not copies, until it is written to a
        // parcel.
        ss.progressValues = progressValues;
        ss.levels = levels;
        return ss;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        // Only up and cancel get special handling; every event, including these, is then passed to
        // the gesture detector.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                setSelected(false);
                // Listener callbacks fire only when a drag was in progress, and dragging is
                // cleared first.
                if (dragging) {
                    dragging = false;
                    if (interactionListener != null) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                                interactionListener.onRelease(this, event);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                interactionListener.onCancel(this, event, cancelValue);
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                }
                break;
        }
        // The gesture detector's result decides whether this view consumes the event.
        return gestureDetector.onTouchEvent(event);
    }

    public final boolean isOnThumb(float x, float y) {
        if (thumbDrawable == null) return false;
        final float cx = getWidth() / 2.f, cy = getHeight() / 2.f;
        final int key = unitSize != 0 ? unitSize : maxValue;
        final int value = rawValue(android.R.id.progress);
        // Thumb angle in radians within one turn; value 25 with a turn of 100 gives pi / 2.
        final double progressRads = key == 0 ? 0 : (float) ((float) (value % key) * 2 * Math.PI / key);
        // Adds rotationOffset, converted from degrees, to match the canvas rotation applied in
        // onDraw.
        final float rads = (float) (rotationOffset / 360f * 2 * Math.PI + progressRads);

        final float touch = getResources().getDimension(R.dimen.min_touch_target);
        final Rect bounds = thumbDrawable.getBounds();

        // The thumb's hit box is at least one touch target square, even for a small thumb
        // drawable.
        final RectF r = new RectF(0, 0,
                Math.max(touch, bounds.width()),
                Math.max(touch, bounds.height()));

        final PointF p = new PointF(
                (float) (cx + thumbRadius * Math.cos(rads)),
                (float) (cy + thumbRadius * Math.sin(rads)));

        r.offsetTo(p.x - r.width() / 2, p.y - r.height() / 2);

        // The touch point is widened to a touch target square, and a hit is any overlap with the
        // thumb box.
        final RectF thisR = new RectF(0, 0, touch, touch);
        thisR.offsetTo(x - touch / 2f, y - touch / 2f);

        return RectF.intersects(thisR, r);
    }

    public final void updateLandmarkRange() {
        final int unitSize = this.unitSize != 0 ? this.unitSize : maxValue;
        final int value = rawValue(android.R.id.progress);
        // Window of the current turn; value 250 with unit 100 gives 200 to 300, both ends
        // included.
        int bounds1 = unitSize == 0 ? 0
                : (value / unitSize) * unitSize;
        // Math.max keeps the upper bound from falling below the lower one if the unit is negative.
        int bounds2 = Math.max(bounds1, bounds1 + unitSize);
        visibleLandmarks = landmarks.subMap(bounds1, true, bounds2, true);
    }

    public final void refreshAllLevels() {
        // Collects every id that has a stored value and refreshes the level of each.
        final IntStream indices = IntStream.range(zero, progressValues.size());
        final IntUnaryOperator keyAt = progressValues::keyAt;
        updateDrawableLevels(Operators.toIntArray(new IntMap(indices.iterator(), keyAt)));
    }

    public final boolean updateDrawableLevels(int... keys) {
        boolean result = false;

        // The main progress is read lazily, at most once per call, and only when the secondary id
        // appears.
        Integer progressValue = null;

        for (int key : keys) {
            int value = valueFor(key);

            if (key == android.R.id.secondaryProgress) {
                if (progressValue == null) {
                    progressValue = valueFor(android.R.id.progress);
                }
                // The secondary value is never below the main progress; secondary 120 with
                // progress 250 becomes 250.
                value = Math.max(value, progressValue);
            }

            int labelKey;
            switch (key) {
                case android.R.id.progress:
                case android.R.id.secondaryProgress:
                case R.id.landmark_duration:
                case R.id.landmark_progress:
                    labelKey = unitSize != 0 ? unitSize : maxValue;
                    break;

                default:
                    // Ids not listed above use maxValue as their full turn, ignoring unitSize.
                    labelKey = maxValue;
                    break;
            }

            if (key == android.R.id.secondaryProgress && labelKey != 0) {
                if (progressValue == null) {
                    progressValue = valueFor(android.R.id.progress);
                }
                // The secondary value is capped at the end of the main progress's turn; progress
                // 250 and secondary 380 give 300.
                final int upperBounds = (progressValue / labelKey) * labelKey + labelKey;
                value = Math.min(upperBounds, value);
            }

            // Each id addresses the layer of the same id in a layered progress drawable; other
            // drawables are skipped.
            Drawable knobs = progressDrawable instanceof LayerDrawable
                    ? ((LayerDrawable) progressDrawable).findDrawableByLayerId(key)
                    : null;
            if (knobs instanceof RotateDrawable) {
                final float radialRotation;
                if (labelKey == 0) {
                    radialRotation = 0;
                } else {
                    final int innerRotation = levels.get(key, 0) % labelKey;
                    // The rotation level becomes a fraction of a turn; level 25 with a turn of 100
                    // gives 0.25, which is RotateDrawable level 2500.
                    radialRotation = ((float) innerRotation) / labelKey;
                }
                final int deg10k = (int) (radialRotation * 10000);
                final int level = 0 + deg10k;

                final RotateDrawable rd = (RotateDrawable) knobs.mutate();

                // Rotating must not change the level of the wrapped drawable
                final Drawable roller = rd.getDrawable();
                final Integer rollerLevel = roller == null ? null : roller.getLevel();
                final boolean changed = rd.setLevel(level);
                if (roller != null) {
                    roller.setLevel(rollerLevel);
                }
                if (changed) {
                    result = true;
                }

                // Further level changes go to the wrapped drawable, not the rotating wrapper.
                knobs = rd.getDrawable();
            }
            if (knobs == null) {
                continue;
            }
            final int value2;
            if (labelKey == 0) {
                value2 = 0;
            } else {
                // Value within the turn as a level from 0 to 10000; 250 of 100 gives 5000, while
                // 200 gives the full 10000 because a non-zero exact multiple counts as a full
                // turn, and 0 gives 0.
                float _01 = (float) (value == 0 || value % labelKey != 0 ? value % labelKey : labelKey) / labelKey;
                value2 = (int) (_01 * 10000);
            }
            if (knobs.setLevel(0 + value2)) result = true;
        }

        return result;
    }

    public void setLandmarks(final Map<? extends Integer, ? extends Integer> landmarks) {
        // Existing landmarks are always dropped; a null map leaves the dial with none.
        this.landmarks.clear();
        if (landmarks != null) {
            if (!Objects.equals(landmarks, this.landmarks)) {
                this.landmarks.putAll(landmarks);
                updateLandmarkRange();
                invalidate();
            }
        } else {
            updateLandmarkRange();
            invalidate();
        }
    }

    public void setLandmarksTint(ColorStateList tint) {
        landmarksTint = tint;
        if (landmarksDrawable != null) {
            // Mutating first keeps the tint from reaching other users of the same drawable.
            landmarksDrawable.mutate().setTintList(tint);
        }
    }

    public void setMax(int max) {
        if (maxValue == max) return;
        maxValue = max;
        // Lowers min if it now exceeds max; each stored value is then re-clamped through
        // setValueInternal without animation.
        minValue = Math.min(minValue, maxValue);
        for (int i = 0, N = progressValues.size(); i < N; ++i) {
            int key = progressValues.keyAt(i);
            setValueInternal(progressValues.valueAt(i),
                    /*!FLAG_ANIMATE*/ false, /*!fromUser*/ false, key);
        }
        refreshAllLevels();
        updateLandmarkRange();
        invalidate();
    }

    public void setOnInteractionListener(OnInteractionListener listener) {
        interactionListener = listener;
    }

    public void setProgressDrawable(Drawable d) {
        if (d == progressDrawable) return;
        progressDrawable = d;

        // Clearing the cache makes getDrawables include the new drawable.
        allDrawables = null;

        // Ids that keep their values: every layer id of a layered drawable, only the main progress
        // for any other drawable, none for null.
        Set<Integer> preservedIds;
        if (progressDrawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) progressDrawable;
            final IntStream layerIndices = IntStream.range(zero, layerDrawable.getNumberOfLayers());
            final IntUnaryOperator layerId = index -> layerDrawable.getId(index);
            final List layerIds = layerIndices.map(layerId).boxed().toList();
            preservedIds = new ArraySet<>(0);
            preservedIds.addAll(layerIds);
        } else if (d != null) {
            preservedIds = Collections.singleton(android.R.id.progress);
        } else {
            preservedIds = Collections.emptySet();
        }

        final IntStream removedKeys = IntStream
                .range(zero, progressValues.size())
                .sorted((Comparator) ComparatorCompat.reverseOrder())
                .filterNot(new IdSetPredicate(preservedIds));
        while (removedKeys.iterator().hasNext()) {
            final int key = removedKeys.iterator().nextInt();
            final Stream arrays = Stream.of(new ParcelableSparseIntArray[]{progressValues, levels, valueOverrides});
            while (arrays.iterator().hasNext()) {
                ((ParcelableSparseIntArray) arrays.iterator().next()).delete(key);
            }
        }
        // Merge in progress and levels
        final Stream dstArrays = Stream.of(new ParcelableSparseIntArray[]{progressValues, levels});
        while (dstArrays.iterator().hasNext()) {
            final ParcelableSparseIntArray dstArray = (ParcelableSparseIntArray) dstArrays.iterator().next();
            final LazyIterator<Integer> ids = new LazyIterator<>(preservedIds);
            final ObjFilter<Integer> absentIds = new ObjFilter<>(ids, new AbsentKeyPredicate(dstArray));
            while (absentIds.hasNext()) {
                dstArray.put(absentIds.next(), minValue);
            }
        }
        // Get rid of these
        animators.clear();

        refreshAllLevels();
        requestLayout();
        invalidate();
    }

    public void setThumbTint(ColorStateList tint) {
        thumbTint = tint;
        if (thumbDrawable != null) {
            thumbDrawable.mutate().setTintList(tint);
        }
    }

    public static final class SavedState extends BaseSavedState {
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        public int minValue;
        public int maxValue;
        public ParcelableSparseIntArray progressValues;
        public ParcelableSparseIntArray levels;

        private SavedState(@NonNull Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in the same order writeToParcel writes them.
         */
        private SavedState(final Parcel in) {
            super(in);
            // The class loader of the array type is needed to rebuild the nested parcelables.
            final ClassLoader classLoader = ParcelableSparseIntArray.class.getClassLoader();
            minValue = in.readInt();
            maxValue = in.readInt();
            progressValues = in.readParcelable(classLoader);
            levels = in.readParcelable(classLoader);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(minValue);
            out.writeInt(maxValue);
            out.writeParcelable(progressValues, 0);
            out.writeParcelable(levels, 0);
        }
    }

}
