/*
 * Draws an optional foreground drawable over an image view's content, with gravity, tint list and
 * tint mode, all kept in a ForegroundState created when first needed. setForegroundCompat installs
 * the drawable and ties it to the view's callback, drawable state and visibility. The tint setters
 * store their values in TintInfo, and applyTint puts them on a mutated drawable. Measuring or
 * resizing marks the bounds stale, and draw then places the drawable with Gravity.apply from its
 * intrinsic size, drawing it after the view's own content.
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
import android.view.Gravity;
import android.view.View;

import app.constants.StyleableAttrs;
import app.util2.ViewUtils2;

import androidx.appcompat.content.res.AppCompatResources;

import androidx.appcompat.widget.AppCompatImageView;

public final class ForegroundImageView extends AppCompatImageView {
    /**
     * Used as the fallback when no tint mode attribute is given, and returned by the getter before
     * any tint is set.
     */
    public static final PorterDuff.Mode DEFAULT_TINT_MODE = PorterDuff.Mode.SRC_IN;

    /**
     * Null until a setter needs it, and every accessor checks for that. setForegroundCompat(null)
     * on a view without state allocates nothing.
     */
    public ForegroundState state;

    public static final class ForegroundState {
        public Drawable drawable;
        public TintInfo tintInfo;
        /**
         * The constructor keeps this default when the attribute is absent.
         */
        public int gravity = 119; // Gravity.FILL
        /**
         * Flag indicating whether the overlay bounds should be recomputed.
         */
        public boolean boundsChanged = true;
        /**
         * Scratch rects reused by draw, so placing the drawable allocates nothing.
         */
        public final Rect selfBounds = new Rect();
        public final Rect overlayBounds = new Rect();
    }

    public final void applyTint() {
        if (state == null)
            return;
        final Drawable drawable = state.drawable;
        if (drawable == null)
            return;
        final TintInfo tintInfo = state.tintInfo;
        if (tintInfo == null)
            return;
        // Nothing is touched until a tint list or a tint mode has been set at least once.
        if (tintInfo.hasTintList || tintInfo.hasTintMode) {
            // mutate gives this view its own drawable state, so the tint does not spread to other
            // drawables sharing the same constant state.
            state.drawable = drawable.mutate();

            if (tintInfo.hasTintList)
                state.drawable.setTintList(tintInfo.tintList);

            if (tintInfo.hasTintMode)
                state.drawable.setTintMode(tintInfo.tintMode);

            // The drawable (or one of its children) may not have been
            // stateful before applying the tint, so let's try again.
            if (state.drawable.isStateful())
                state.drawable.setState(getDrawableState());
        }
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Collect styles
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableAttrs.TOOLBAR_ATTRS, 0, 0);
        try {
            int backgroundId = array.getResourceId(0, 0);
            // Attribute 0 is a drawable resource; 0 means none, which leaves the foreground
            // cleared.
            setForegroundCompat(backgroundId == 0 ? null : AppCompatResources.getDrawable(context, backgroundId));
            // Gravity.FILL equals ForegroundState's default of 119, so with no attribute the
            // gravity setter changes nothing.
            setForegroundGravityCompat(array.getInt(1, Gravity.FILL));
            setForegroundTintListCompat(array.getColorStateList(2));
            // porterDuffModeOf receives −1 when the attribute is missing, along with SRC_IN as the
            // fallback mode.
            setForegroundTintModeCompat(ViewUtils2.porterDuffModeOf(array.getInt(3, -1), DEFAULT_TINT_MODE));
        } finally {
            array.recycle();
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (state != null) {
            final Drawable foreground = state.drawable;
            if (foreground != null) {
                // Full-view bounds are only provisional: boundsChanged makes draw replace them
                // with bounds based on gravity.
                foreground.setBounds(0, 0, w, h);
                if (state != null) {
                    state.boundsChanged = true;
                }
                invalidate();
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (state != null) {
            final Drawable foreground = state.drawable;
            if (foreground != null) {
                // The measured size is used because getWidth and getHeight still reflect the
                // previous layout until the next layout pass.
                foreground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
                if (state != null) {
                    state.boundsChanged = true;
                }
                invalidate();
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        Drawable foreground = state != null ? state.drawable : null;
        if (foreground != null) {
            // Bounds are recomputed once per change, not on every frame. Example: CENTER gravity
            // and a 48×48 drawable in a 200×100 view give (76, 26, 124, 74); FILL gives (0, 0,
            // 200, 100).
            if (state.boundsChanged) {
                state.boundsChanged = false;
                final Rect selfBounds = state.selfBounds;
                final Rect overlayBounds = state.overlayBounds;

                final int w = getWidth();
                final int h = getHeight();
                selfBounds.set(0, 0, w, h);
                int layoutDirection = getLayoutDirection();

                Gravity.apply(state.gravity, foreground.getIntrinsicWidth(), foreground.getIntrinsicHeight(),
                        selfBounds, overlayBounds, layoutDirection);
                foreground.setBounds(overlayBounds);
            }

            // Drawn after super.draw so it sits on top of the image.
            foreground.draw(canvas);
        }
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        // Keeps pressed, focused and similar states of the foreground in step with the view.
        if (state != null && state.drawable != null)
            state.drawable.setState(getDrawableState());
    }

    @Override
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);

        // Passes the touch point on, so a ripple foreground can start from where the user touched.
        if (state != null && state.drawable != null)
            state.drawable.setHotspot(x, y);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (state != null) {
            Drawable d = state.drawable;
            if (d != null)
                d.jumpToCurrentState();
        }
    }

    public void setForegroundResourceCompat(int resId) {
        setForegroundCompat(AppCompatResources.getDrawable(getContext(), resId));
    }

    public Drawable getForegroundCompat() {
        return state != null ? state.drawable : null;
    }

    /**
     * @param foreground The drawable to draw on top of the
     *                   view's content, or {@code null} to remove the
     *                   overlay.
     */
    public void setForegroundCompat(Drawable foreground) {
        if (state == null) {
            if (foreground == null)
                return;
            state = new ForegroundState();
        }

        // The same instance, including null for null, needs no rebinding.
        if (foreground == state.drawable) {
            // Short-circuit all the updates
            return;
        }

        // The old drawable is hidden, detached from the callback and has its scheduled frames
        // cancelled, so it no longer drives this view.
        if (state.drawable != null) {
            if (isAttachedToWindow())
                state.drawable.setVisible(false, false);
            state.drawable.setCallback(null);
            unscheduleDrawable(state.drawable);
        }
        state.drawable = foreground;
        state.boundsChanged = true;

        if (foreground != null) {
            // Use our drawable state
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                foreground.setLayoutDirection(getLayoutDirection());
            if (foreground.isStateful())
                foreground.setState(getDrawableState());
            // Stored tint values belong to the view, not the drawable, so each new foreground gets
            // them.
            applyTint();

            // Sync on attach
            if (isAttachedToWindow()) {
                // Visible only if the window is visible and the view and all its ancestors are
                // shown.
                foreground.setVisible(getWindowVisibility() == View.VISIBLE && isShown(), false);
            }

            // The callback lets the drawable invalidate and schedule frames on this view, and
            // verifyDrawable accepts them.
            foreground.setCallback(this);
        }

        // requestLayout leads back through onMeasure, which resets the bounds for the new
        // drawable.
        requestLayout();
        invalidate();
    }

    public int getForegroundGravityCompat() {
        // Without state this reports START | TOP, while a newly created ForegroundState holds
        // FILL.
        return state != null ? state.gravity : Gravity.START | Gravity.TOP;
    }

    /**
     * Describes how the foreground is positioned. Defaults to START and TOP.
     *
     * @param gravity See {@link Gravity}
     * @see #getForegroundGravityCompat()
     */
    public void setForegroundGravityCompat(int gravity) {
        if (state == null)
            state = new ForegroundState();
        // Only a change triggers the normalising below and requestLayout.
        if (state.gravity != gravity) {
            // Example: CENTER_VERTICAL alone has no horizontal bits, so START is added; FILL (119)
            // has both horizontal and vertical bits and is stored as is.
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0)
                gravity |= Gravity.START;

            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0)
                gravity |= Gravity.TOP;

            state.gravity = gravity;

            requestLayout();
        }
    }

    public void setForegroundTintListCompat(ColorStateList tint) {
        if (state == null)
            state = new ForegroundState();
        if (state.tintInfo == null)
            state.tintInfo = new TintInfo();
        state.tintInfo.tintList = tint;
        // hasTintList becomes true even for a null list, so applyTint then calls setTintList(null)
        // on the drawable.
        state.tintInfo.hasTintList = true;

        applyTint();
    }

    public ColorStateList getForegroundTintListCompat() {
        return state != null && state.tintInfo != null
                ? state.tintInfo.tintList
                : null;
    }

    public void setForegroundTintModeCompat(PorterDuff.Mode tintMode) {
        if (state == null)
            state = new ForegroundState();
        if (state.tintInfo == null)
            state.tintInfo = new TintInfo();
        state.tintInfo.tintMode = tintMode;
        state.tintInfo.hasTintMode = true;

        applyTint();
    }

    public PorterDuff.Mode getForegroundTintModeCompat() {
        return state != null && state.tintInfo != null
                ? state.tintInfo.tintMode
                : DEFAULT_TINT_MODE;
    }

    @Override
    public boolean verifyDrawable(Drawable who) {
        // Claims the foreground, so the view accepts invalidations and animation callbacks coming
        // from it.
        return state != null && state.drawable == who
                || super.verifyDrawable(who);
    }

    public static final class TintInfo {
        /**
         * Until a mode is set, tintMode is SRC_IN but hasTintMode stays false, so applyTint leaves
         * the drawable's own mode alone.
         */
        public PorterDuff.Mode tintMode = DEFAULT_TINT_MODE;
        public ColorStateList tintList;
        public boolean hasTintList;
        public boolean hasTintMode;
    }
}
