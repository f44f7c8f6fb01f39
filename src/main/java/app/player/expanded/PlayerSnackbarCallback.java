/*
 * Follows one snackbar on the expanded player and decides what its dismissal means. onShown marks
 * the snackbar as shown. onDismissed ignores everything once the fragment's cancellation signal
 * has fired. It clears the flag on an action dismissal. For any other dismissal it starts a
 * PlaylistFileCleanupTask for trackId.
 */
package app.player.expanded;

import android.content.Context;

import com.dalrato.wfmu.fragment.player.expanded.ExpandedPlayerFragment;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import app.playlist4.PlaylistFileCleanupTask;

public class PlayerSnackbarCallback extends BaseTransientBottomBar.BaseCallback {

    public final ExpandedPlayerFragment fragment;
    public final long trackId;

    public PlayerSnackbarCallback(ExpandedPlayerFragment fragment, long trackId) {
        this.fragment = fragment;
        this.trackId = trackId;
    }

    // Called when the snackbar has been dismissed.
    @Override
    public void onDismissed(Object obj, int event) {
        Snackbar snackbar = (Snackbar) obj;
        // After cancellation neither branch runs, so the shown flag is also left as it was.
        if (fragment.cancellationSignal.isCanceled()) {
            return;
        }

        // 1: dismissed through the snackbar's action
        if (event == 1) {
            fragment.setSnackbarShown(false);
        } else {
            Context context = fragment.getContext();
            // When getContext() returns null, no cleanup runs.
            if (context != null) {
                PlaylistFileCleanupTask task = new PlaylistFileCleanupTask(context,
                        null, fragment.cancellationSignal);
                // The task reports back through the fragment's handler, using code 2.
                task.setCallback(fragment.handler, 2);
                task.execute(trackId);
            }
        }
    }

    // Called when the snackbar has been shown.
    @Override
    public void onShown(Object obj) {
        Snackbar snackbar = (Snackbar) obj;
        fragment.setSnackbarShown(true);
    }
}
