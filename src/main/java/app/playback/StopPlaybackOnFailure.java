package app.playback;

/** A failed result callback that calls {@link PlayTrackCallback#resolveSpotifyApp()}. */
public final class StopPlaybackOnFailure implements yd.f_2 {
	public final PlayTrackCallback controller;
	
	public StopPlaybackOnFailure(PlayTrackCallback controller) {
		this.controller = controller;
	}
	
	@Override
	public void a(Throwable err) {
		// Any error, whatever its type, triggers the same Spotify app fallback.
		this.controller.resolveSpotifyApp();
	}
}
