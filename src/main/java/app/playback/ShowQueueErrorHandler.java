package app.playback;

import com.spotify.protocol.client.ErrorCallback;

/** A failed result callback that shows the error for queuing a track. */
public final class ShowQueueErrorHandler implements ErrorCallback {
	public final ResponseHandler host;
	
	public ShowQueueErrorHandler(ResponseHandler host) {
		this.host = host;
	}
	
	@Override
	public void onError(Throwable err) {
		// Every enqueue failure, whatever its cause, ends in the same error dialog.
		SpotifyPlaylistFragment.showErrorDialog(this.host.fragment, err);
	}
}
