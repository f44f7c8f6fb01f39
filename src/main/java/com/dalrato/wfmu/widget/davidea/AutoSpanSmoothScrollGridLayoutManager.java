/*
 * Sizes grid spans (columns in vertical layouts, rows in horizontal ones) to fit a fixed span
 * width. The constructors resolve the width and the minimum count. The two setters store new
 * values, set a stale flag and request layout. onLayoutChildren recomputes the span count only
 * when that flag is set or the view's size has changed since the last pass. The count is the
 * padded cross-axis length divided by the span width, raised to the minimum count when smaller.
 */
package com.dalrato.wfmu.widget.davidea;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import app.constants.StyleableAttrs;

/**
 * A {@link SmoothScrollGridLayoutManager} that derives its span count from the
 * available space and a fixed span width.
 */
public final class AutoSpanSmoothScrollGridLayoutManager extends SmoothScrollGridLayoutManager {
    /**
     * Span width in pixels; every constructor sets it to a positive value, and setSpanWidth
     * ignores values of zero or less.
     */
    private int mSpanWidth;
    private int mMinSpanCount = DEFAULT_MIN_SPAN_COUNT;
    /**
     * True when the span width or minimum count changed and the span count has not been recomputed
     * yet; it starts true so the first sized layout computes it.
     */
    private boolean mSpanWidthChanged = true;
    /**
     * Size seen by the previous layout pass, compared against the current size to detect resizes.
     */
    private int mLastWidth, mLastHeight;

    public AutoSpanSmoothScrollGridLayoutManager(Context c, int spanWidth) {
        this(c, spanWidth, 1, false);
    }

    private static final int DEFAULT_MIN_SPAN_COUNT = 1;
    // Fallback span width in dp, used when no positive width is given
    private static final int DEFAULT_WIDTH = 48;
    /**
     * Returns a positive width unchanged; otherwise converts the 48 dp fallback to pixels, e.g.
     * 144 px at a display density of 3.
     */
    private static int checkedSpanWidth(Context context, int width) {
        if (width <= 0) {
            width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                DEFAULT_WIDTH,
                context.getResources().getDisplayMetrics());
        }
        return width;
    }

    public AutoSpanSmoothScrollGridLayoutManager(Context context, int spanWidth,
                                                 int orientation, boolean reverseLayout) {
        // Starts with one span; the real count is set on the first layout that knows the view's
        // size.
        super(context, 1, orientation, reverseLayout);
        spanWidth = checkedSpanWidth(context, spanWidth);
        setSpanWidth(spanWidth);
    }

    public AutoSpanSmoothScrollGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, getProperties(context, attrs, defStyleAttr, defStyleRes).spanCount,
            getProperties(context, attrs, defStyleAttr, defStyleRes).orientation,
            getProperties(context, attrs, defStyleAttr, defStyleRes).reverseLayout);
        final TypedArray a = context.obtainStyledAttributes(
            attrs, StyleableAttrs.AUTO_SPAN_ATTRS, defStyleAttr, defStyleRes);
        try {
            // index 1: span width, index 0: minimum span count
            int spanWidth = a.getDimensionPixelSize(1, 0);
            setSpanWidth(checkedSpanWidth(context, spanWidth));
            // Defaults to 1; setMinSpanCount ignores values below 1 and keeps the previous
            // minimum.
            setMinSpanCount(a.getInteger(0, 1));
        }
        finally {
            a.recycle();
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            final int width = getWidth();
            final int height = getHeight();
            // Skips the computation while the view has no size yet (0 before it is measured) and
            // when nothing relevant changed, so setSpanCount is not called on every pass.
            if (mSpanWidth > 0 && width > 0 && height > 0 &&
                (mSpanWidthChanged || mLastWidth != width || mLastHeight != height)) {
                // Vertical layouts place spans across the width, horizontal ones down the height,
                // with padding excluded; e.g. a width of 1080 with 24 px padding on each side
                // leaves 1032.
                final int total = getOrientation() == VERTICAL
                    ? width - getPaddingRight() - getPaddingLeft()
                    : height - getPaddingTop() - getPaddingBottom();
                // Integer division floors: 1032 / 200 gives 5 spans, while a 150 px space gives 0,
                // which the minimum raises to 1.
                final int defSpanCount = Math.max(mMinSpanCount, total / mSpanWidth);
                setSpanCount(defSpanCount);
                mSpanWidthChanged = false;
            }
            // Recorded on every pass, even a skipped one, so the next comparison is against the
            // current size.
            mLastWidth = width;
            mLastHeight = height;
        }
        finally {
            // In finally so the base layout still runs if the span computation throws.
            super.onLayoutChildren(recycler, state);
        }
    }

    /**
     * Chainable; a value below 1 or equal to the current minimum changes nothing and requests no
     * layout.
     */
    public AutoSpanSmoothScrollGridLayoutManager setMinSpanCount(int newMinSpanCount) {
        if (newMinSpanCount >= 1 && newMinSpanCount != mMinSpanCount) {
            mMinSpanCount = newMinSpanCount;
            mSpanWidthChanged = true;
            requestLayout();
        }
        return this;
    }

    /**
     * Chainable; only a positive width different from the current one marks the span count stale
     * and requests a new layout.
     */
    public AutoSpanSmoothScrollGridLayoutManager setSpanWidth(int newSpanWidth) {
        if (newSpanWidth > 0 && newSpanWidth != mSpanWidth) {
            mSpanWidth = newSpanWidth;
            mSpanWidthChanged = true;
            requestLayout();
        }
        return this;
    }
}
