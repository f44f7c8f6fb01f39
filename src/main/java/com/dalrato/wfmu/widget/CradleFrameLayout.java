/*
 * Clips a FrameLayout and everything it draws to a rectangle whose top edge can have rounded
 * corners and a round notch, the cradle. The notch is sized for a circular subject of
 * subjectDiameter plus cradleMargin on each side. getClipPath builds the outline lazily from the
 * geometry fields and caches it in clipPath; clipPathDirty false means the cache must be rebuilt.
 * Every setter that changes a value, and onSizeChanged, calls invalidateClipPath to clear the flag
 * and redraw. cradleInterpolation scales the notch and frameInterpolation scales the top corners,
 * and only these two values are kept across a save and restore of instance state.
 */
package com.dalrato.wfmu.widget;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.einzelcode.woofmoo.R;

import util.ArrayUtils;
import app.constants.StyleableAttrs;

/**
 * A layout with a content view cradling a FAB.
 */
public final class CradleFrameLayout extends FrameLayout {
    /**
     * Scales the notch: getClipPath multiplies cradleRoundedCornerRadius and cradleVerticalOffset
     * by it, and the setter clamps it to at least 0.
     */
    public float cradleInterpolation;
    /**
     * Multiplies frameCornerRadius to give the top corner radius; at 0 the top corners stay
     * square.
     */
    public float frameInterpolation;
    public float cradleMargin;
    public float subjectDiameter;
    public float cradleRoundedCornerRadius;
    public float frameCornerRadius;
    public float cradleHorizontalOffset;
    public float cradleVerticalOffset;

    /** True while {@link #clipPath} matches the current size and properties. */
    public boolean clipPathDirty;
    /**
     * Reused for every rebuild: getClipPath resets and redraws it instead of allocating a new Path
     * for each draw.
     */
    public final Path clipPath = new Path();

    public abstract class CradleAnimatorListener extends AnimatorListenerAdapter{

    }

    /**
     * Reporting no overlapping rendering lets the framework apply alpha to this view without an
     * offscreen layer.
     */
    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }

    public CradleFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ObjectAnimator.ofFloat(this, "cradleInterpolation", 1.0F).setDuration(200L);
        cradleInterpolation = 1;
        frameInterpolation = 1;

        // Collect styled attributes
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.PREFERENCE_ATTRS, 0, 0);
        try {
            Resources resources = getResources();

            a.getInt(0, Gravity.CENTER);

            /** Width around the FAB cradle. */
            cradleMargin = a.getDimension(1, 0);
            // Falls back to the fab_diameter_normal dimension, so a notch is cut even when the
            // layout gives no diameter; a diameter of 0 gives a plain top edge.
            subjectDiameter = a.getDimension(5, resources.getDimension(R.dimen.fab_diameter_normal));
            cradleRoundedCornerRadius = a.getDimension(2, 0);
            frameCornerRadius = a.getDimension(3, 0);
            cradleHorizontalOffset = a.getDimension(4, 0);
            cradleVerticalOffset = a.getDimension(6, 0);
        } finally {
            a.recycle();
        }

        // Leaves the cache marked stale, so the first draw builds the path from the attributes
        // just read.
        clipPathDirty = false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline depends on width and height, so each resize forces a rebuild.
        invalidateClipPath();
    }

    private Path getClipPath() {
        if (!clipPathDirty) {
            clipPath.reset();
            // Example: frameCornerRadius 16 at frameInterpolation 0.5 gives corners of 8; at 0
            // both corner arcs are skipped.
            final float topCornerRadius = frameInterpolation * frameCornerRadius;
            final float maxFamFx = cradleInterpolation;
            final int width = getWidth(), height = getHeight();
            // The outline is traced clockwise from the bottom-left corner: up the left side,
            // across the top edge with or without the notch, down the right side, then closed
            // along the bottom.
            clipPath.moveTo(0, height); // Move to bottom leg
            clipPath.lineTo(0, topCornerRadius); // Left side
            // Top left
            if (topCornerRadius > 0)
                clipPath.arcTo(0, 0, topCornerRadius, topCornerRadius, 180, 90, false);
            final float cutoutX = width - (topCornerRadius * 2);
            if (subjectDiameter == 0)
                // Full rect - horizontal top leg.
                clipPath.lineTo(cutoutX, 0);
            else {
                // Example: subjectDiameter 56 and cradleMargin 8 give a notch radius of (56 + 16)
                // / 2 = 36.
                float fabOuterRadius = (subjectDiameter + (cradleMargin * 2)) / 2F;
                float roundedCornerRadius = cradleRoundedCornerRadius * maxFamFx;
                // (cutoutX / 2) + topCornerRadius equals width / 2, so with no offset the notch
                // sits at the view's horizontal centre.
                float cutoutCenterX = (cutoutX / 2) + topCornerRadius + cradleHorizontalOffset;
                // The notch circle is drawn centred at y = -cutoutCenterY, so larger values lift
                // it above the top edge and make the bite shallower.
                float cutoutCenterY = ArrayUtils.interpolate(1, maxFamFx, fabOuterRadius, cradleVerticalOffset * maxFamFx);

                // At a ratio of 1 or more the circle's lowest point is at or above the top edge,
                // so nothing is cut. Below 1, cutoutH2 stays smaller than circleRadius, which
                // keeps the square root below real for non-negative cutoutH2.
                if (cutoutCenterY / fabOuterRadius >= 1F)
                    // The cradle lies entirely above the top edge: plain horizontal top leg.
                    clipPath.lineTo(cutoutX, 0);
                else {
                    // Each fillet circle of radius roundedCornerRadius touches the top edge from
                    // below, with its centre at y = roundedCornerRadius. Placing that centre
                    // circleRadius away from the notch centre makes the fillet and the notch
                    // circle touch.
                    float circleRadius = fabOuterRadius + roundedCornerRadius;
                    float cutoutH2 = cutoutCenterY + roundedCornerRadius;
                    // Build the cradle using a circle intersecting a straight top leg.
                    // We need to find the intersection coordinates.
                    float dr = (float) Math.sqrt((circleRadius * circleRadius) - (cutoutH2 * cutoutH2));
                    // dr is the horizontal distance from the notch centre to each fillet centre,
                    // from a vertical gap of cutoutH2 and a total distance of circleRadius.
                    // Example: notch radius 36, fillet 4 and cutoutCenterY 0 give sqrt(40² − 4²) ≈
                    // 39.8.
                    float leftTermX = cutoutCenterX - dr;
                    float rightTermX = cutoutCenterX + dr;

                    // Calc the angle of this chord from the center.
                    float intersectionAngle = (float) Math.toDegrees(Math.atan(dr / cutoutH2));
                    // Complementary angle (represents one side)
                    float intersectionAngleComplement = 90 - intersectionAngle;

                    // Left side
                    clipPath.lineTo(leftTermX - roundedCornerRadius, 0);
                    // The left fillet starts at its top point and sweeps intersectionAngle
                    // clockwise to where it meets the notch circle; in the example atan(39.8 / 4)
                    // ≈ 84.3 degrees. The notch arc then runs counter-clockwise around the
                    // circle's bottom, from 180 − 5.7 = 174.3 degrees with a sweep of 2 × 5.7 −
                    // 180 = −168.6 degrees. The right fillet mirrors the left one.
                    clipPath.arcTo(leftTermX - roundedCornerRadius, 0,
                            leftTermX + roundedCornerRadius, roundedCornerRadius * 2,
                            // Anchor angle: left is 180, up is 270
                            270, intersectionAngle, false);

                    // Cradle arc.
                    clipPath.arcTo(cutoutCenterX - fabOuterRadius, -fabOuterRadius - cutoutCenterY,
                            cutoutCenterX + fabOuterRadius, fabOuterRadius - cutoutCenterY,
                            180 - intersectionAngleComplement, intersectionAngleComplement * 2 - 180, false);

                    // Right side
                    clipPath.arcTo(rightTermX - roundedCornerRadius, 0,
                            rightTermX + roundedCornerRadius, roundedCornerRadius * 2,
                            // Anchor angle: left is 180, up is 270
                            270 - intersectionAngle, intersectionAngle, false);
                    // Joins the right fillet's top point to the start of the right corner arc.
                    clipPath.lineTo(cutoutX, 0);
                }
            }
            // Top right corner
            if (topCornerRadius > 0)
                clipPath.arcTo(width - (topCornerRadius), 0, width, (topCornerRadius), 270, 90, false);
            // Move to bottom leg
            clipPath.lineTo(width, height);
            // Link paths
            clipPath.close();
            // Marks the cache valid; it stays valid until invalidateClipPath clears the flag.
            clipPathDirty = true;
        }
        return clipPath;
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping before super.draw applies the outline to the background and to the children as
        // well.
        canvas.clipPath(getClipPath());
        super.draw(canvas);
    }

    public final void invalidateClipPath() {
        // Rebuild the clip path on next use
        clipPathDirty = false;
        invalidate();
        // The outline is recomputed along with the redraw, since it may depend on the geometry
        // that just changed.
        invalidateOutline();
    }

    public void setCradleInterpolation(float cradleInterpolation) {
        // Negative values clamp to 0; values above 1 pass through unchanged.
        if (cradleInterpolation < 0) cradleInterpolation = 0F;
        // An equal value returns early, so setting or animating to the current value triggers no
        // rebuild.
        if (this.cradleInterpolation == cradleInterpolation)
            return;
        this.cradleInterpolation = cradleInterpolation;
        invalidateClipPath();
    }

    public float getCradleInterpolation() {
        return cradleInterpolation;
    }

    public void setFrameInterpolation(float frameInterpolation) {
        if (frameInterpolation < 0) frameInterpolation = 0F;
        if (this.frameInterpolation == frameInterpolation)
            return;
        this.frameInterpolation = frameInterpolation;
        invalidateClipPath();
    }

    public float getFrameInterpolation() {
        return frameInterpolation;
    }

    public void setCradleMargin(float margin) {
        if (margin == cradleMargin)
            return;
        cradleMargin = margin;
        invalidateClipPath();
    }

    public float getCradleMargin() {
        return cradleMargin;
    }

    public void setSubjectDiameter(float subjectDiameter) {
        if (subjectDiameter == this.subjectDiameter)
            return;
        this.subjectDiameter = subjectDiameter;
        invalidateClipPath();
    }

    public float getSubjectDiameter() {
        return subjectDiameter;
    }

    public float getCradleRoundedCornerRadius() {
        return cradleRoundedCornerRadius;
    }

    public void setCradleRoundedCornerRadius(float cradleRoundedCornerRadius) {
        if (cradleRoundedCornerRadius == this.cradleRoundedCornerRadius)
            return;
        this.cradleRoundedCornerRadius = cradleRoundedCornerRadius;
        invalidateClipPath();
    }

    public void setCradleHorizontalOffset(float cradleHorizontalOffset) {
        if (cradleHorizontalOffset == this.cradleHorizontalOffset)
            return;
        this.cradleHorizontalOffset = cradleHorizontalOffset;
        invalidateClipPath();
    }

    public float getCradleVerticalOffset() {
        return cradleVerticalOffset;
    }

    public void setCradleVerticalOffset(float cradleVerticalOffset) {
        int sign = cradleVerticalOffset > 0 ? 1 : cradleVerticalOffset == 0 ? 0 : -1;
        if (cradleVerticalOffset == this.cradleVerticalOffset)
            return;
        this.cradleVerticalOffset = cradleVerticalOffset;
        invalidateClipPath();
    }

    public float getCradleHorizontalOffset() {
        return cradleHorizontalOffset;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // BaseSavedState rejects a null superState, so EMPTY_STATE is passed instead when the
        // parent saves nothing.
        if (superState == null) superState = BaseSavedState.EMPTY_STATE;
        // Only the two interpolation values are saved; the geometry comes back from the layout
        // attributes when the view is rebuilt.
        return new CradleSavedState(superState, cradleInterpolation, frameInterpolation);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state produced by onSaveInstanceState. Restoring through the setters
        // reapplies the clamp and rebuilds the path.
        CradleSavedState savedState = (CradleSavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setCradleInterpolation(savedState.cradleInterpolation);
        setFrameInterpolation(savedState.frameInterpolation);
    }

    @Override
    public boolean isOpaque() {
        // Reports opaque only when both interpolations are 0, and then only if FrameLayout itself
        // reports opaque.
        boolean isFullyOpaque = cradleInterpolation == 0 && frameInterpolation == 0;
        return isFullyOpaque && super.isOpaque();
    }

    public static final class CradleSavedState extends BaseSavedState {
        public final float cradleInterpolation;
        public final float frameInterpolation;

        public CradleSavedState(Parcelable superState, float cradleInterpolation, float frameInterpolation) {
            super(superState);
            this.cradleInterpolation = cradleInterpolation;
            this.frameInterpolation = frameInterpolation;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            // Fields are written after the parent's state and read back in the same order by the
            // private parcel constructor below.
            super.writeToParcel(out, flags);
            out.writeFloat(cradleInterpolation);
            out.writeFloat(frameInterpolation);
        }

        public static final Creator<CradleSavedState> CREATOR = new Creator<CradleSavedState>() {
            @Override
            public CradleSavedState createFromParcel(Parcel in) {
                return new CradleSavedState(in);
            }

            @Override
            public CradleSavedState[] newArray(int size) {
                return new CradleSavedState[size];
            }
        };

        private CradleSavedState(Parcel parcel) {
            super(parcel);
            cradleInterpolation = parcel.readFloat();
            frameInterpolation = parcel.readFloat();
        }
    }
}
