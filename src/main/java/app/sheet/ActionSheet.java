/*
 * Declares the callback a host implements to learn which action of the sheet was picked.
 */
package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom sheet of actions. The host is told which action was picked, by the action's menu id.
 */
public class ActionSheet extends BottomSheetDialogFragment {
    public interface OnActionClickListener {
        void onActionClicked(ActionSheet sheet, int which);
    }
}
