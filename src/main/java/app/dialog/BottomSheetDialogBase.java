package app.dialog;

import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * Declares nothing of its own, so all behavior comes from AppCompatDialogFragment.
 */
public class BottomSheetDialogBase extends AppCompatDialogFragment {

}
