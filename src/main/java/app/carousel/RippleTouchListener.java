/*
 * Drives a frame's foreground ripple from touches on a view: pressed on down, released on up or
 * cancel, and never consuming the event.
 */
package app.carousel;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public final class RippleTouchListener implements View.OnTouchListener {
    public final FrameLayout frame;

    public RippleTouchListener(final FrameLayout frame) {this.frame = frame;}

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Event coordinates are local to the view, so adding its left and top moves the
                // hotspot into the parent's space; x 10 on a view at left 40 gives 50.
                frame.getForeground()
                        .setHotspot(v.getLeft() + event.getX(), v.getTop() + event.getY());
                frame.setPressed(true);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                frame.setPressed(false);
        }
        return false;
    }
}
