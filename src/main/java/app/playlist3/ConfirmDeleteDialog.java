/*
 * Shows a delete-playlist confirmation and reports a press of the delete button to a Listener.
 * onAttach picks the listener, onClick calls it only for the positive button, and onDetach clears
 * it, so a click after detach reaches no one.
 */
package app.playlist3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;


import com.einzelcode.woofmoo.R;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.annimon.stream.Stream;

/**
 * Displays a confirmation to delete a playlist.
 */
public final class ConfirmDeleteDialog extends AppCompatDialogFragment implements DialogInterface.OnClickListener {

    public Listener listener;


    public ConfirmDeleteDialog() {
        super();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Checks the parent fragment before the activity. select keeps only Listener instances, so
        // a null parent or a host that does not implement Listener is skipped; when neither
        // qualifies, the field is null.
        final Listener listener = (Listener) Stream.of(new Object[] { getParentFragment(), getActivity() })
            .select(Listener.class)
            .findFirst()
            .orElse(null);

        this.listener = listener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext(), 0);

        builder.setMessage(R.string.confirm_delete_playlist);
        builder.setPositiveButton(R.string.action_delete, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        return builder.create();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. Cancel, and any other button value, falls through to the
        // empty default and calls nothing.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
                final ConfirmDeleteDialog.Listener listener = this.listener;

                if (listener != null) {
                    listener.onConfirm(this);
                }

                break;
            }

            default:
        }
    }


    /**
     * Callback to notify that the user confirmed the action.
     */
    public interface Listener {

        /**
         * Called when the user has confirmed the action.
         * @param target the dialog on which the action was confirmed
         */
        void onConfirm(ConfirmDeleteDialog target);

    }


}
