/*
 * Shows a confirmation dialog before downloads are enqueued and reports the user's choice to a
 * listener. newInstance stores a count, whether a Move option appears, and an extras parcelable in
 * the arguments. onAttach finds the listener, onCreateDialog builds an OK/Cancel dialog with an
 * optional Move button, and onClick routes OK to onConfirm and Move to onMove. The callback is
 * cleared in onDetach, so clicks after detaching reach no listener.
 */
package app.playlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;


import com.einzelcode.woofmoo.R;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import com.annimon.stream.Stream;

public final class ConfirmDownloadDialogFragment
        extends AppCompatDialogFragment
        implements DialogInterface.OnClickListener {

    /**
     * Implemented by the parent fragment or the activity. Each method receives this fragment, so
     * the receiver can call getExtras on it.
     */
    public interface ConfirmDialogListener {
        void onConfirm(final app.playlist.ConfirmDownloadDialogFragment fragment);
        void onMove(final app.playlist.ConfirmDownloadDialogFragment fragment);
    }

    public app.playlist.ConfirmDownloadDialogFragment.ConfirmDialogListener callback;

    /**
     * The only place the arguments are set. onCreateDialog and getExtras read them, so an instance
     * created any other way has no arguments to read.
     */
    public static app.playlist.ConfirmDownloadDialogFragment newInstance(final int count,
                                                                         final boolean allowMove,
                                                                         final android.os.Parcelable extras) {
        final android.os.Bundle args;
        // Capacity hint for the three entries put below.
        args = new android.os.Bundle(3);

        args.putInt("COUNT", count);
        args.putBoolean("ALLOW_MOVE", allowMove);
        args.putParcelable("EXTRAS", extras);

        final app.playlist.ConfirmDownloadDialogFragment fragment;
        fragment = new app.playlist.ConfirmDownloadDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The listener is whichever of the two candidates implements ConfirmDialogListener.
        final Object[] candidates;
        candidates = new Object[ ]{ getParentFragment(), getActivity() };

        // Candidates are checked in array order, so getParentFragment() is preferred over getActivity(); with neither a
        // listener, callback stays null.
        this.callback = Stream.of(candidates)
                .select(ConfirmDialogListener.class)
                .findFirst()
                .orElse(null);
    }

    @Override
    public Dialog onCreateDialog(final android.os.Bundle savedInstanceState) {
        final MaterialAlertDialogBuilder builder;
        builder = new MaterialAlertDialogBuilder(getContext(), 0);

        final String title;
        final Resources res;
        res = getResources();
        final int count;
        count = getArguments().getInt("COUNT");
        // The plural form is chosen from count, so a count of 1 and a count of 3 can get different
        // titles.
        title = res.getQuantityString(R.plurals.title_confirm_enqueue_download_ad_hoc_episode, count);

        // Title and message are written straight into the builder's alert parameters.
        builder.setTitle(title);
        builder.setMessage(R.string.confirm_enqueue_ad_hoc_download);

        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, this);

        // The Move button appears only when allowMove was true in newInstance.
        if (getArguments().getBoolean("ALLOW_MOVE")) {
            builder.setNeutralButton(R.string.action_move, this);
        }

        return builder.create();
    }

    /**
     * Returns the extras passed to newInstance, which may be null.
     */
    public android.os.Parcelable getExtras() {
        return getArguments().getParcelable("EXTRAS");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached dialog keeps no reference to its parent fragment or activity.
        this.callback = null;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final app.playlist.ConfirmDownloadDialogFragment.ConfirmDialogListener local;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Read into a local and null-checked, because callback is null when neither
                // candidate implemented the listener, and again after onDetach.
                local = this.callback;
                if (local != null) {
                    local.onConfirm(this);
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                local = this.callback;
                if (local != null) {
                    local.onMove(this);
                }
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            // Cancel and any other button send no callback.
            default:
                break;
        }
    }
}
