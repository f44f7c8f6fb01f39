/*
 * Handles the empty-state link of the playlists screen. The link ID "new_playlist" opens the
 * fragment's new-playlist dialog, and any other ID throws IllegalStateException, so every link in
 * that layout needs a case here.
 */
package app.actions;

import android.view.View;

import com.dalrato.wfmu.widget.EmptyFrameLayout;

public final class NewPlaylistClickListener implements EmptyFrameLayout.OnInteractionListener {

    public final PlaylistsFragment fragment;

    public NewPlaylistClickListener(PlaylistsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onLinkClicked(View v, String id) {
        PlaylistsFragment fragment = this.fragment;
        switch (id) {
            case "new_playlist":
                fragment.showNewPlaylistDialog();
                break;

            default:
                throw new IllegalStateException();
        }
    }

}
