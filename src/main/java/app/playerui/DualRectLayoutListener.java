/*
 * On each layout change, excludes strips along the view's edges from system gestures, each as wide
 * as the min_touch_target dimension. The right strip is always set, and a left strip is added when
 * the fragment's orientation is 1. Nothing is set while the fragment has no context.
 */
package app.playerui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.einzelcode.woofmoo.R;

import java.util.Arrays;
import java.util.Collections;

import androidx.core.view.ViewCompat;

public final class DualRectLayoutListener implements View.OnLayoutChangeListener {
    public final TransportFragment fragment;

    public DualRectLayoutListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final TransportFragment fragment = this.fragment;
        final Context context = fragment.getContext();
        if (null != context) {
            final int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.min_touch_target);
            final int width = right - left;
            final int height = bottom - top;
            // Right strip: for width 1080 and a 48-pixel target it spans x 1032 to 1080; Math.max
            // keeps its left edge at 0 when the view is narrower than the target.
            final Rect rect = new Rect(Math.max(0, width - dimensionPixelSize), 0, width, height);
            // Math.min keeps the left strip within the view's width when the view is narrower than
            // the target.
            ViewCompat.setSystemGestureExclusionRects(view, fragment.orientation == 1
                    ? Arrays.asList(new Rect(0, 0, Math.min(dimensionPixelSize, width), height), rect)
                    : Collections.singletonList(rect));
        }
    }
}
