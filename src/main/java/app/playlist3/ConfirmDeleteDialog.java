package app.playlist3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertController;

import com.einzelcode.woofmoo.R;

import g.s_2;

import la.b_2;

import v1.u_2;

/**
 * Displays a confirmation to delete a playlist.
 */
public final class ConfirmDeleteDialog extends s_2 implements DialogInterface.OnClickListener {

    public Listener listener;


    public ConfirmDeleteDialog() {
        super();
    }


    @Override
    public void I4(Context context) {
        super.I4(context);

        // The listener is looked up once, on attach, from the two candidates. If neither matches
        // it stays null, and confirming then does nothing.
        final Listener listener = (Listener) u_2.l0(new Object[] { v, c4() })
            .q0(Listener.class)
            .B()
            .d(null);

        this.listener = listener;
    }


    @Override
    public Dialog J5(Bundle savedInstanceState) {
        final b_2 builder = new b_2(q5(), 0);
        final AlertController.b_2 params = builder.a_4;

        params.f = params.a.getText(R.string.confirm_delete_playlist);
        builder.k(R.string.action_delete, this);
        builder.h(android.R.string.cancel, this);

        return builder.a();
    }


    @Override
    public void S4() {
        super.S4();
        // Cleared so that a click after this point reaches no stale listener. onClick checks for
        // null.
        listener = null;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the delete button notifies the listener. Cancel and any other button do nothing
        // here.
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
