/*
 * Confirms that a track was queued by showing a long snackbar (duration 0) on the host fragment of
 * the SpotifySessionListener; the Empty result carries no data and only signals success.
 */
package app.spotify.search;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import com.spotify.protocol.types.Empty;

import com.spotify.protocol.client.CallResult;

public final class QueueAddedCallback implements CallResult.ResultCallback {

    public final SpotifySessionListener owner;

    public QueueAddedCallback(SpotifySessionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(Object arg) {
        SpotifySessionListener listener = this.owner;
        Empty empty = (Empty) arg;
        Fragment fragment = listener.host;
        View view = fragment.getView();
        // The reply can arrive after the fragment lost its view or was detached, and then nothing
        // is shown.
        if (view != null && fragment.getContext() != null) {
            Snackbar.make(view, listener.host.getText(R.string.snackbar_spotify_track_added_to_queue), 0).show();
        }
    }
}
