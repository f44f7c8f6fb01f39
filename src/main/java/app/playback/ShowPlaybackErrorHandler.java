package app.playback;

import com.spotify.protocol.client.ErrorCallback;

/** A failed result callback that shows the error. */
public final class ShowPlaybackErrorHandler implements ErrorCallback {
	public final ResponseHandler host;
	
	public ShowPlaybackErrorHandler(ResponseHandler host) {
		this.host = host;
	}
	
	@Override
	public void onError(Throwable err) {
		// Same error dialog as for queue failures, with no extra context.
		SpotifyPlaylistFragment.showErrorDialog(this.host.fragment, err);
	}
}
