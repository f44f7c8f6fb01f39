/*
 * Turns gesture callbacks into dial interaction, keeping all drag state in the shared DialControl
 * fields. A down near the center sets the starting angle and value. Scrolls that begin on the
 * thumb then turn the value by the angle swept since that down. Taps and presses go to the dial's
 * listener or change its selected and pressed state.
 */
package app.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalrato.wfmu.widget.DialControl;

import java.util.Map;

/**
 * Handles gestures on the dial control.
 */
public class DialGestureListener extends GestureDetector.SimpleOnGestureListener {
    /** Owning dial control. */
    public final DialControl control;

    /** Create a DialGestureListener. */
    public DialGestureListener(DialControl control) {
        super();
        this.control = control;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        DialControl control = this.control;
        // touchAngle restarts at zero and cancelValue captures the current progress value, so each
        // drag is measured from this down event.
        if (control.isNearCenter(e.getX(), e.getY())) {
            control.touchAngle = 0;
            control.lastAngle = control.angleAt(e.getX(), e.getY());
            control.cancelValue = control.rawValue(android.R.id.progress);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        DialControl.OnInteractionListener listener = control.interactionListener;
        // Without a listener, a confirmed single tap is reported as not handled.
        return listener != null && listener.onTouchDown(control, e);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        DialControl control = this.control;
        // Selection is shown only when the press lands on the thumb of an enabled, clickable dial.
        if (control.isEnabled() && control.isClickable()) {
            float ex = e.getX();
            float ey = e.getY();
            if (control.isOnThumb(ex, ey)) {
                control.setBackgroundHotspot(ex, ey);
                control.setSelected(true);
            }
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        DialControl control = this.control;
        DialControl.OnInteractionListener listener = control.interactionListener;
        // The double tap is passed to onTouchMove, and the dial is shown as pressed at the tap
        // point only when the listener accepts it.
        if (listener != null && listener.onTouchMove(control, e)) {
            control.setBackgroundHotspot(e.getX(), e.getY());
            control.setPressed(true);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent startEvent, MotionEvent e, float distanceX, float distanceY) {
        DialControl control = this.control;
        int currValue;

        if (!control.isEnabled() || !control.isClickable()) {
            return false;
        }

        // The first scroll of a drag must start on the thumb: it sets dragging and calls onPress,
        // and later scrolls skip this check.
        if (!control.dragging) {
            if (!control.isOnThumb(startEvent.getX(), startEvent.getY())) {
                return false;
            }
            control.dragging = true;
            DialControl.OnInteractionListener listener = control.interactionListener;
            if (listener != null) {
                listener.onPress(control, startEvent);
            }
        }

        double currentAngle = control.angleAt(e.getX(), e.getY());

        double diff;
        // The plain difference is wrapped into [-π, π], so lastAngle 3.1 and currentAngle -3.1
        // give about 0.08 instead of -6.2.
        diff = currentAngle - control.lastAngle;
        if (diff > Math.PI) {
            diff -= Math.PI * 2d;
        } else if (diff < -Math.PI) {
            diff += Math.PI * 2d;
        }
        // touchAngle adds up the signed rotation since the down event, so the value stays tied to
        // the total sweep.
        control.touchAngle += diff;
        currValue = control.cancelValue;
        final double angleRange = Math.PI * 2d;
        // Values covered by one full turn; falls back to the maximum value
        int valuesPerTurn = control.unitSize;
        // For example, touchAngle π with unitSize 0 and maxValue 100 adds (int)(0.5 × 100) = 50 to
        // cancelValue; the cast truncates toward zero.
        currValue += (int) ((control.touchAngle / angleRange)
                * (valuesPerTurn == 0 ? control.maxValue : valuesPerTurn));

        // startOffset serves as the snap tolerance, and zero turns snapping off.
        if (control.startOffset != 0) {
            // Snap to a nearby landmark
            Map.Entry<Integer, Integer> landmark = control.visibleLandmarks.lowerEntry(currValue);
            int desiredLandmarkOffset = currValue;
            int tolerance = control.startOffset;
            // The nearest landmark below is tried first, then the one above, and each counts only
            // if it is strictly less than tolerance away. With tolerance 5, value 48 and landmarks
            // at 40 and 50, 40 is 8 away and is skipped, while 50 is 2 away and is used.
            if (landmark == null || (desiredLandmarkOffset - landmark.getKey() >= tolerance)) {
                landmark = control.visibleLandmarks.higherEntry(currValue);

                if (landmark == null || (landmark.getKey() - desiredLandmarkOffset >= tolerance)) {
                    // When no landmark is near enough, the unsnapped value is applied and the
                    // method returns early, still updating lastAngle.
                    control.setValueInternal(currValue, false, true, android.R.id.progress);
                    control.lastAngle = currentAngle;
                    return true;
                }
            }

            currValue = landmark.getKey();
            DialControl.OnInteractionListener listener = control.interactionListener;
            // onRangeChanged fires only when snapping lands on a value different from the current
            // progress, and it passes the landmark's mapped value.
            if (listener != null && currValue != control.rawValue(android.R.id.progress)) {
                listener.onRangeChanged(
                        control, currValue, landmark.getValue());
            }
        }

        control.setValueInternal(currValue, false, true, android.R.id.progress);

        // lastAngle moves forward on every scroll, so the next diff covers only the new movement.
        control.lastAngle = currentAngle;
        return true;
    }
}
