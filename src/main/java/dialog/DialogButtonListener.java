/*
 * Routes a button press on a MessageDialogFragment's dialog to the Listener that fragment found on
 * attach, choosing the callback from the button code.
 */
package dialog;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final MessageDialogFragment dialog;

    public DialogButtonListener(MessageDialogFragment dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MessageDialogFragment dialog = this.dialog;
        MessageDialogFragment.Listener listener = dialog.listener;

        // The fragment clears its listener in onDetach, so a click after that is dropped.
        if (listener != null) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    listener.onPositiveClick(dialog);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    listener.onNeutralClick(dialog);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    listener.onNegativeClick(dialog);
                    break;
                // Any other code, such as a list item index, throws instead of being ignored.
                default:
                    throw new IllegalStateException();
            }
        }
    }
}
