/*
 * Replays the bottom sheet's current state through the activity's sheet callback, as if the sheet
 * had just changed, so that everything driven by that callback matches the sheet. Nothing happens
 * when the activity has no sheet behavior.
 */
package app.ui.listeners;

import com.dalrato.wfmu.activity.MainActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class MainBottomSheetTask implements Runnable {

    public final MainActivity activity;

    /** Reports the sheet's current state, and for settled states its slide offset, to the sheet callback. */
    public @Override void run() {
        MainActivity activity = this.activity;
        BottomSheetBehavior sheetBehavior = activity.getBottomSheetBehavior();
        if (sheetBehavior != null) {
            int sheetState = sheetBehavior.getState();
            // onStateChanged is called before onSlide, so the callback sees the new state before
            // the offset.
            activity.bottomSheetCallback.onStateChanged(activity.bottomSheet, sheetState);

            // Stays null while dragging or settling, because the state alone does not give the
            // offset then, so onSlide is skipped.
            Float slideOffset = null;

            // Settled states map to fixed offsets: hidden is -1, collapsed is 0 and expanded is 1;
            // for example, STATE_EXPANDED leads to onSlide with 1.
            switch(sheetState) {
            case BottomSheetBehavior.STATE_HIDDEN:
                slideOffset = -1f;
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                slideOffset = 0f;
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                slideOffset = 1f;
                break;
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                break;
            // Any state not listed here, such as half-expanded, throws IllegalStateException.
            default:
                throw new IllegalStateException();
            }

            if (slideOffset != null) {
                activity.bottomSheetCallback.onSlide(activity.bottomSheet, slideOffset);
            }
        }
    }

    public MainBottomSheetTask(MainActivity activity) {
        this.activity = activity;
    }
}
