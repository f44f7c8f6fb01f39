/*
 * Passes every touch event on a view to a gesture detector and returns the detector's result, so
 * the view consumes a touch only when the detector handles it.
 */
package app.player;

import android.view.MotionEvent;
import android.view.View;
import androidx.core.view.GestureDetectorCompat;

public final class ForwardTouchListener implements View.OnTouchListener {
    public final GestureDetectorCompat detector;

    public ForwardTouchListener(final GestureDetectorCompat detector) {
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(final View v,
            final MotionEvent event) {
        return detector.onTouchEvent(event);
    }
}
