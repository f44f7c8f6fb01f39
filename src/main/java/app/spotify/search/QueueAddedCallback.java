package app.spotify.search;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import com.spotify.protocol.types.Empty;

import yd.c_2;

public final class QueueAddedCallback implements c_2.a {

    public final SpotifySessionListener owner;

    public QueueAddedCallback(SpotifySessionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void a(Object arg) {
        SpotifySessionListener listener = this.owner;
        Empty empty = (Empty) arg;
        Fragment fragment = listener.host;
        View view = fragment.G;
        if (view != null && fragment.f4() != null) {
            Snackbar.l(view, listener.host.x4(R.string.snackbar_spotify_track_added_to_queue), 0).o();
        }
    }
}
