package app.player;

import android.view.MotionEvent;
import android.view.View;

public final class ForwardTouchListener implements View.OnTouchListener {
    public final m0.d_2 detector;

    public ForwardTouchListener(final m0.d_2 detector) {
        this.detector = detector;
    }

    @Override
    public final boolean onTouch(final View v,
            final MotionEvent event) {
        // Returns the detector's result, so touches it leaves unconsumed fall through to the
        // view's own handling.
        return ((m0.d_2.b_2) detector.a)
                .a.onTouchEvent(event);
    }
}
