package app.spotify.search;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import com.spotify.protocol.client.CallResult;

public final class PlayingTrackCallback implements CallResult.ResultCallback {
    public final SpotifyConnectListener owner;

    public PlayingTrackCallback(SpotifyConnectListener owner) {
        super();
        this.owner = owner;
    }

    /**
     * The result value is ignored; the callback only uses the fact that it was called.
     */
    @Override
    public void onResult(Object result) {
        final SpotifyConnectListener owner = this.owner;

        final Fragment host = owner.host;
        final View view = host.getView();

        // Only show the message while the fragment still has a view.
        if (view != null && owner.host.getContext() != null) {
            // Both the view and getContext() must be non-null before the snackbar is built.
            Snackbar.make(view, owner.host.getText(R.string.snackbar_spotify_playing_track), 0).show();
        }
    }
}
