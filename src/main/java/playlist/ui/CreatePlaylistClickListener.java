package playlist.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import x0.s_2;

/**
 * Opens CreatePlaylistDialog under the "DIALOG" tag. Any fragment already under that tag is first
 * handed to the same transaction.
 */
public final class CreatePlaylistClickListener implements View.OnClickListener {

    public final AddToPlaylistDialog host;

    public CreatePlaylistClickListener(AddToPlaylistDialog host) {
        this.host = host;
    }

    /** {@inheritDoc} */
    @Override public void onClick(View v) {
        final AddToPlaylistDialog host = this.host;
        s_2 fm = host.e4();
        x0.a ft = new x0.a(fm);

        final Fragment dialogFragment;
        if ((dialogFragment = fm.G("DIALOG")) != null) {
            ft.h(dialogFragment);
        }

        // The argument bundle is left empty.
        Bundle fragArgs = new Bundle(1);
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        dialog.v5(fragArgs);
        dialog.M5(ft, "DIALOG");
    }
}
