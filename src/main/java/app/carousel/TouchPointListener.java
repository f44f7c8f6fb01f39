/*
 * Stores the point where a touch lifts off the view in the host fragment's touch point, as an
 * offset location from the view utility. Returning false leaves click handling to the view.
 */
package app.carousel;

import android.view.MotionEvent;
import android.view.View;

import app.util2.ViewUtils;

public final class TouchPointListener implements View.OnTouchListener {

    public final LiveSegmentFragment host;

    public TouchPointListener(final LiveSegmentFragment host) {this.host = host;}

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            host.touchPoint = ViewUtils.getOffsetLocation(v, event.getX(), event.getY());
        }
        return false;
    }
}
