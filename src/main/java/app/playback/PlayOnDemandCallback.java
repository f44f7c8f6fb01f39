package app.playback;

import com.spotify.protocol.types.Capabilities;

import app.json.SpotifyRequests.JsonParsers;

/**
 * A callback class that plays an item through Spotify if the account can play on demand.
 * <p>
 * It receives the {@link Capabilities} of the Spotify account; otherwise, or if playing fails,
 * {@link PlayTrackCallback#resolveSpotifyApp()} is called.
 */
public final class PlayOnDemandCallback implements yd.c_2.a<Capabilities> {
	public final PlayTrackCallback controller;
	public final vd.i_2 sessionHolder;
	
	public final JsonParsers.Track item;
	
	public PlayOnDemandCallback(PlayTrackCallback controller, vd.i_2 sessionHolder, JsonParsers.Track item) {
		this.controller = controller;
		this.sessionHolder = sessionHolder;
		this.item = item;
	}
	
	@Override
	public void a(Capabilities capabilities) {
		// Accounts without on-demand playback go straight to the Spotify app fallback, without
		// trying to play.
		if (!capabilities.canPlayOnDemand) {
			this.controller.resolveSpotifyApp();
		} else {
			yd.c_2 playTrackResult;
			{
				wd.g_2 bridge = this.sessionHolder.b;
				
				// With no bridge in the session nothing plays and neither the fallback nor any
				// callback runs.
				playTrackResult = (bridge == null)
					? null
					: bridge.a(this.item.id);
			}
			
			if (playTrackResult != null) {
				// Success needs no action; any failure falls back to resolving the Spotify app.
				playTrackResult.f(NoOpResultCallback.INSTANCE)
				          .e(new StopPlaybackOnError(this.controller));
			}
		}
	}
}
