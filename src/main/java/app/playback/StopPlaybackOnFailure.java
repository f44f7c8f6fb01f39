/*
 * On any failure of a Spotify remote call, calls resolveSpotifyApp on the held PlayTrackCallback;
 * the error itself is not inspected.
 */
package app.playback;

import com.spotify.protocol.client.ErrorCallback;

/** A failed result callback that calls {@link PlayTrackCallback#resolveSpotifyApp()}. */
public final class StopPlaybackOnFailure implements ErrorCallback {
	public final PlayTrackCallback controller;
	
	public StopPlaybackOnFailure(PlayTrackCallback controller) {
		this.controller = controller;
	}
	
	@Override
	public void onError(Throwable err) {
		this.controller.resolveSpotifyApp();
	}
}
