/*
 * Turns any failure of a Spotify remote call into a call to resolveSpotifyApp on the held
 * PlayTrackCallback, ignoring the error itself.
 */
package app.playback;

import com.spotify.protocol.client.ErrorCallback;

/** A failed result callback that calls {@link PlayTrackCallback#resolveSpotifyApp()}. */
public final class StopPlaybackOnError implements ErrorCallback {
	public final PlayTrackCallback controller;
	
	public StopPlaybackOnError(PlayTrackCallback controller) {
		this.controller = controller;
	}
	
	@Override
	public void onError(Throwable err) {
		this.controller.resolveSpotifyApp();
	}
}
