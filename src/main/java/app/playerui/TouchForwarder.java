/*
 * Touch listener that hands every event to the held gesture detector and returns the detector's
 * answer as whether the touch was consumed.
 */
package app.playerui;

import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

public final class TouchForwarder implements View.OnTouchListener {
    public final GestureDetectorCompat detector;

    public TouchForwarder(final GestureDetectorCompat detector) {
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        return this.detector.onTouchEvent(motionEvent);
    }
}
