/*
 * Dispatches messages for PlaylistEntryFragment according to the PendingAction at index msg.what.
 * The first action passes a loaded Duration to onResultLoaded. The second opens a show dialog for
 * the first entry in a list of ContentValues. The third announces moved entries with a snackbar
 * and hands their IDs to onEntriesMoved. The last two are skipped once the fragment's cancelSignal
 * is cancelled.
 */
package app.actions;

import android.content.ContentValues;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import app.player2.ShowDialogFragment;
import app.util2.SnackbarUtils;

import data.provider.PlaylistEntryColumns;

import java.util.ArrayList;

import androidx.fragment.app.FragmentTransaction;
import org.threeten.bp.Duration;

/**
 * Handles the messages posted to the handler of {@link PlaylistEntryFragment}.
 */
public final class NavigationMessageHandler implements Handler.Callback {

    public final PlaylistEntryFragment fragment;

    public NavigationMessageHandler(PlaylistEntryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        PlaylistEntryFragment fragment = this.fragment;
        // values()[msg.what].ordinal() equals msg.what, but indexing values() throws
        // ArrayIndexOutOfBoundsException for a what outside the enum.
        switch (PlaylistEntryFragment.PendingAction.values()[msg.what].ordinal()) {
            case 0:
                Duration progress = (Duration) msg.obj;
                // A null result is ignored, and onResultLoaded is not called.
                if (progress != null) {
                    fragment.onResultLoaded(progress);
                }
                break;
            case 1:
                if (!fragment.cancelSignal.isCanceled()) {
                    // Navigate to the show of the first entry.
                    ArrayList<ContentValues> valuesList = (ArrayList<ContentValues>) msg.obj;
                    // A null or empty list leaves values null, which makes showId null and skips
                    // the dialog.
                    ContentValues values = (valuesList != null && !valuesList.isEmpty()) ? valuesList.get(0) : null;

                    String showId = (values == null) ? null : values.getAsString(PlaylistEntryColumns.SHOW_ID.columnName());
                    if (showId != null) {
                        String title = values.getAsString(PlaylistEntryColumns.TITLE.columnName());
                        String subtitle = values.getAsString(PlaylistEntryColumns.SUBTITLE.columnName());

                        // The subtitle, when present, becomes the only selection argument passed
                        // to the dialog.
                        String[] selectionArgs = (subtitle == null) ? null : new String[]{subtitle};

                        // Replace any navigation dialog already shown.
                        FragmentManager fm = fragment.getChildFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Removing the old dialog and showing the new one share one transaction,
                        // so both happen in a single commit under the same tag.
                        Fragment previous = fm.findFragmentByTag("NAVIGATION_DIALOG");
                        if (previous != null) {
                            ft.remove(previous);
                        }

                        ShowDialogFragment.newShowDialog(
                                showId, title, null, selectionArgs, null, null)
                                .show(ft, "NAVIGATION_DIALOG");
                    }
                }
                break;
            case 2:
                if (!fragment.cancelSignal.isCanceled()) {
                    long[] entryIds = (long[]) msg.obj;
                    // A null array counts as zero and skips both the snackbar and onEntriesMoved;
                    // three IDs would give the plural message with 3.
                    int visibleCount = (entryIds == null) ? 0 : entryIds.length;
                    if (visibleCount > 0) {
                        View anchorView = fragment.getAnchorView();
                        if (anchorView != null) {
                            Resources resources = fragment.getResources();
                            String text = resources.getQuantityString(
                                    R.plurals.snackbar_playlist_entry_moved,
                                    visibleCount, visibleCount);
                            Snackbar snackbar = Snackbar.make(
                                    anchorView, text, Snackbar.LENGTH_LONG);
                            SnackbarUtils.setAnchorView(
                                    snackbar, R.id.system_window_inset_bottom);
                            SnackbarUtils.setAnchorGravity(
                                    snackbar, Gravity.BOTTOM);
                            snackbar.show();
                        }

                        // Called even without an anchor view, so the fragment still learns of the
                        // move when no snackbar can be shown.
                        fragment.onEntriesMoved(entryIds);
                    }
                }
                break;
            default:
                throw new IllegalStateException();
        }
        // Returning true tells Handler that the message was consumed.
        return true;
    }

}
