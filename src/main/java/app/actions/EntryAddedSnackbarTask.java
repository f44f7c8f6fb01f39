/*
 * Runs later, posted on the fragment's handler, to confirm newly added playlists with a snackbar.
 * The snackbar's undo action is an ObservedIdQueryClickListener over the same URIs. It does
 * nothing when the fragment's cancellationSignal2 is already cancelled or the fragment has no
 * anchor view, so a post that fires after teardown shows nothing.
 */
package app.actions;

import android.content.Context;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.Gravity;
import android.view.View;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.archive.segments.ObservedIdQueryClickListener;

import app.util2.SnackbarUtils;

/**
 * Shows the snackbar confirming added playlists, with an undo action.
 */
public final class EntryAddedSnackbarTask implements Runnable {

    public final PlaylistsFragment fragment;

    public final Uri[] uris;

    public EntryAddedSnackbarTask(PlaylistsFragment fragment, Uri[] uris) {
        this.fragment = fragment;
        this.uris = uris;
    }

    @Override
    public final void run() {
        PlaylistsFragment fragment = this.fragment;
        Uri[] uris = this.uris;
        if (!fragment
                .cancellationSignal2
                .isCanceled()) {
            View anchorView = fragment.getAnchorView();
            if (anchorView != null) {
                Context context = fragment.requireContext();

                // The same signal goes to the undo listener, tying the undo to the fragment's
                // lifetime.
                CancellationSignal signal = fragment
                        .cancellationSignal2;
                // The URI count picks the plural form and also fills the message; for example, two
                // URIs pass 2 as both the quantity and the format argument.
                int count = uris.length;
                String title = context
                        .getResources()
                        .getQuantityString(
                                R.plurals.snackbar_playlists_added,
                                count,
                                count);
                Snackbar snackbar = Snackbar.make(
                        anchorView, title, Snackbar.LENGTH_LONG);

                View.OnClickListener listener = new ObservedIdQueryClickListener(
                        signal, context, null, uris);
                snackbar.setAction(R.string.action_undo, listener);

                // The snackbar is placed against the view with ID system_window_inset_bottom, at
                // the bottom, so it sits above that inset.
                SnackbarUtils.setAnchorView(snackbar, R.id.system_window_inset_bottom);
                SnackbarUtils.setAnchorGravity(snackbar, Gravity.BOTTOM);
                snackbar.show();
            }
        }
    }

}
