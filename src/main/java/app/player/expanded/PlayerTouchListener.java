/*
 * Passes every touch on the view to the fragment's gesture detector and returns whether the
 * detector consumed it.
 */
package app.player.expanded;

import android.view.MotionEvent;
import android.view.View;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;

public final class PlayerTouchListener implements View.OnTouchListener {

    public final ExpandedPlayerFragment fragment;

    public PlayerTouchListener(ExpandedPlayerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ExpandedPlayerFragment fragment = this.fragment;
        // The gesture listener receives cancel events directly through onDoubleTapEvent, before
        // the detector sees them.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            fragment.gestureListener.onDoubleTapEvent(event);
        }

        return fragment.gestureDetector.onTouchEvent(event);
    }
}
