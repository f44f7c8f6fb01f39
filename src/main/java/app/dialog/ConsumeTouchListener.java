/*
 * Shared touch listener that returns true for every event. Touches on the sheet are therefore
 * consumed and never reach the outside touch area behind it.
 */
package app.dialog;

import android.view.MotionEvent;
import android.view.View;

public final class ConsumeTouchListener implements View.OnTouchListener {
    public static final ConsumeTouchListener consumeTouch = new ConsumeTouchListener();

    // Consumes every touch on the sheet.
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int marker = BottomSheetDialog.INIT_MARKER;
        return true;
    }
}
