/*
 * Opens a fresh CreatePlaylistDialog as a child of the host under tag "DIALOG", removing any
 * fragment already under that tag in the same transaction. As a child, the new dialog's onAttach
 * finds the host as its parent fragment and reports there.
 */
package playlist.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public final class CreatePlaylistClickListener implements View.OnClickListener {

    public final AddToPlaylistDialog host;

    public CreatePlaylistClickListener(AddToPlaylistDialog host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override public void onClick(View v) {
        final AddToPlaylistDialog host = this.host;
        FragmentManager fm = host.getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        final Fragment dialogFragment;
        if ((dialogFragment = fm.findFragmentByTag("DIALOG")) != null) {
            ft.remove(dialogFragment);
        }

        Bundle fragArgs = new Bundle(1);
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        dialog.setArguments(fragArgs);
        dialog.show(ft, "DIALOG");
    }
}
