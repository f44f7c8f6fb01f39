package app.playback;

import com.spotify.protocol.types.Capabilities;

import app.json.SpotifyAuth.JsonParsers;
import com.spotify.android.appremote.api.PlayerApi;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.protocol.client.CallResult;

/**
 * A callback class that plays an item through Spotify if the account can play on demand.
 * <p>
 * It receives the {@link Capabilities} of the Spotify account; otherwise, or if playing fails,
 * {@link PlayTrackCallback#resolveSpotifyApp()} is called.
 */
public final class PlayOnDemandCallback implements CallResult.ResultCallback<Capabilities> {
	public final PlayTrackCallback controller;
	public final SpotifyAppRemote sessionHolder;
	
	public final JsonParsers.Track item;
	
	public PlayOnDemandCallback(PlayTrackCallback controller, SpotifyAppRemote sessionHolder, JsonParsers.Track item) {
		this.controller = controller;
		this.sessionHolder = sessionHolder;
		this.item = item;
	}
	
	@Override
	public void onResult(Capabilities capabilities) {
		// Accounts without on-demand playback go straight to the Spotify app fallback, without
		// trying to play.
		if (!capabilities.canPlayOnDemand) {
			this.controller.resolveSpotifyApp();
		} else {
			CallResult playTrackResult;
			{
				PlayerApi bridge = this.sessionHolder.getPlayerApi();
				
				// With no bridge in the session nothing plays and neither the fallback nor any
				// callback runs.
				playTrackResult = (bridge == null)
					? null
					: bridge.play(this.item.id);
			}
			
			if (playTrackResult != null) {
				// Success needs no action; any failure falls back to resolving the Spotify app.
				playTrackResult.setResultCallback(NoOpResultCallback.INSTANCE)
				          .setErrorCallback(new StopPlaybackOnError(this.controller));
			}
		}
	}
}
