package app.playback;

import com.einzelcode.woofmoo.R;
import com.google.android.material.snackbar.Snackbar;
import com.spotify.protocol.types.Empty;
import com.spotify.protocol.client.CallResult;

/** Shows a snackbar in the fragment's layout. */
public final class QueueAddedSnackbarCallback implements CallResult.ResultCallback<Empty> {
	public final ResponseHandler host;
	
	public QueueAddedSnackbarCallback(ResponseHandler host) {
		this.host = host;
	}
	
	/** Shows a snackbar that the item was added to the queue. */
	@Override
	public void onResult(Empty data) {
		final SpotifyPlaylistFragment fragment = this.host.fragment;
		// While G is null the success result is dropped and no snackbar is shown.
		if (fragment.getView() != null) {
			Snackbar.make(
					fragment.getView(),
					fragment.getText(R.string.snackbar_spotify_track_added_to_queue),
					0)
			        .show();
		}
	}
}
