/*
 * On each layout change, excludes the view's own bounds from system gestures. While the fragment
 * has a context, a side shorter than the min_touch_target dimension is widened evenly about its
 * centre to reach that size.
 */
package app.playerui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;

import java.util.Collections;
import java.util.Objects;

import androidx.core.view.ViewCompat;

public final class TouchTargetLayoutListener implements View.OnLayoutChangeListener {
    public final TransportFragment fragment;

    public TouchTargetLayoutListener(final TransportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final Fragment fragment = this.fragment;
        Objects.requireNonNull(fragment);
        final Rect rect = new Rect(0, 0, right - left, bottom - top);
        final Context context = fragment.getContext();
        if (null != context) {
            final int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.min_touch_target);
            // Grow the rect to at least the minimum touch target
            rect.inset(Math.min(0, rect.width() - dimensionPixelSize) / 2,
                    Math.min(0, rect.height() - dimensionPixelSize) / 2);
        }
        // Without a context the bounds are set unenlarged.
        ViewCompat.setSystemGestureExclusionRects(view, Collections.singletonList(rect));
    }
}
