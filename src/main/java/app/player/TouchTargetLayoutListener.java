/*
 * On each layout change, excludes a strip of min_touch_target width at the left and right edges of
 * the view from system gestures, so that touches there reach the view.
 */
package app.player;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.einzelcode.woofmoo.R;

import java.util.Arrays;

import androidx.core.view.ViewCompat;

public final class TouchTargetLayoutListener implements View.OnLayoutChangeListener {
    public final CollapsedPlayerFragment fragment;

    public TouchTargetLayoutListener(final CollapsedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLayoutChange(final View v, final int left, final int top,
            final int right, final int bottom, final int oldLeft, final int oldTop,
            final int oldRight, final int oldBottom) {
        final Context context = fragment.getContext();
        // With no context from getContext(), no rects are set for this layout pass.
        if (context == null) {
            return;
        }

        // left and right
        final int leftRight = context.getResources().getDimensionPixelSize(R.dimen.min_touch_target);
        // The rects are in view-local coordinates, and the left strip is capped at the view width.
        // With left at 0, a 300 px view and a 48 px target give 0–48 and 252–300; a 30 px view
        // gives two rects that both cover 0–30.
        ViewCompat.setSystemGestureExclusionRects(
                v,
                Arrays.asList(
                        new Rect(0, 0,
                                Math.min(leftRight, right - left), bottom - top),
                        new Rect(Math.max(0, right - leftRight), 0,
                                right - left, bottom - top)));
    }
}
