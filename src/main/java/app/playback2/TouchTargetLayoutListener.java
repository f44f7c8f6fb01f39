/*
 * Excludes a view from system gestures after each layout, using its bounds grown to the minimum
 * touch-target size when the view is smaller.
 */
package app.playback2;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;
import com.einzelcode.woofmoo.R;

import java.util.Collections;
import java.util.Objects;

public final class TouchTargetLayoutListener implements View.OnLayoutChangeListener {

    public final QueueFragment owner;

    public TouchTargetLayoutListener(QueueFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {

        Objects.requireNonNull(this.owner);
        // The rectangle is in the view's own coordinates, so it starts at 0,0 with the new width
        // and height.
        Rect rect = new Rect(0, 0, right - left, bottom - top);
        Context context = this.owner.getContext();
        if (context != null) {
            int maxWidth = context.getResources().getDimensionPixelSize(R.dimen.min_touch_target);
            // A negative inset grows the rectangle: a 30 px width with a 48 px minimum gives an
            // inset of -9, so 48 px; sides already at the minimum stay unchanged.
            rect.inset(Math.min(0, rect.width() - maxWidth) / 2,
                    Math.min(0, rect.height() - maxWidth) / 2);
        }

        ViewCompat.setSystemGestureExclusionRects(v, Collections.singletonList(rect));
    }
}
