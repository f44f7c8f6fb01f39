package app.dialog;

import app.dialog2.BaseDialogFragment;

/**
 * Declares nothing of its own, so all behavior comes from BaseDialogFragment.
 */
public class BottomSheetDialogBase extends BaseDialogFragment {

}
