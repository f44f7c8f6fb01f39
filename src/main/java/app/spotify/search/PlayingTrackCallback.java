package app.spotify.search;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;

import yd.c_2;

public final class PlayingTrackCallback implements c_2.a {
    public final SpotifyConnectListener owner;

    public PlayingTrackCallback(SpotifyConnectListener owner) {
        super();
        this.owner = owner;
    }

    /**
     * The result value is ignored; the callback only uses the fact that it was called.
     */
    @Override
    public void a(Object result) {
        final SpotifyConnectListener owner = this.owner;

        final Fragment host = owner.host;
        final View view = host.G;

        // Only show the message while the fragment still has a view.
        if (view != null && owner.host.f4() != null) {
            // Both the view and f4() must be non-null before the snackbar is built.
            Snackbar.l(view, owner.host.x4(R.string.snackbar_spotify_playing_track), 0).o();
        }
    }
}
