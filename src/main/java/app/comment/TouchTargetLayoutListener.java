/*
 * On each layout change, excludes the view's bounds, grown to at least the minimum touch target
 * size, from system gestures.
 */
package app.comment;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.einzelcode.woofmoo.R;

import java.util.Collections;

import androidx.core.view.ViewCompat;

public final class TouchTargetLayoutListener implements View.OnLayoutChangeListener {
    public final ExpandedPlayerCommentsFragment owner;
    
    public TouchTargetLayoutListener(ExpandedPlayerCommentsFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onLayoutChange(
            View v,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom) {
        // The rect is in the view's own coordinates, from 0,0 to its new width and height.
        Rect touchRect = new Rect(
                0,
                0,
                (right - left),
                (bottom - top));
        // Without a context the rect keeps the view's own size.
        final Context context = owner.getContext();
        if (context != null) {
            // For a 30 px wide view and a 48 px minimum, min(0, 30 - 48) / 2 is -9, widening the
            // rect to 48; a view 48 or wider gets inset 0, and an odd shortfall like 17 truncates
            // to 8 per side.
            final int minTargetSize =
                    context.getResources().getDimensionPixelSize(R.dimen.min_touch_target);
            // negative insets grow the rect up to the minimum touch target size
            touchRect.inset(
                    Math.min(0, touchRect.width() - minTargetSize) / 2,
                    Math.min(0, touchRect.height() - minTargetSize) / 2);
        }
        ViewCompat.setSystemGestureExclusionRects(v, Collections.singletonList(touchRect));
    }
}
