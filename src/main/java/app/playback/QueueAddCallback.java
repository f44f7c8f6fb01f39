package app.playback;

import com.einzelcode.woofmoo.R;
import com.spotify.protocol.types.Capabilities;

import app.json.SpotifyAuth.JsonParsers;
import com.spotify.android.appremote.api.PlayerApi;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.protocol.client.CallResult;

/** Adds the item to the Player's queue. */
public final class QueueAddCallback implements CallResult.ResultCallback<Capabilities> {
	public final ResponseHandler host;
	public final SpotifyAppRemote sessionHolder;
	
	public final JsonParsers.Track item;
	
	public QueueAddCallback(
			ResponseHandler host,
			SpotifyAppRemote sessionHolder, JsonParsers.Track item
	) {
		this.host = host;
		this.sessionHolder = sessionHolder;
		this.item = item;
	}
	
	/**
	 * Adds the track to the user's queue.
	 *
	 * @param capabilities the capabilities of the user's Spotify account.
	 */
	@Override
	public void onResult(Capabilities capabilities) {
		// Without on-demand playback nothing is queued; the dialog carries the upsell tag and a
		// more-information action.
		if (!capabilities.canPlayOnDemand) {
			// Tell the user that on-demand playback isn't available
			this.host.fragment.showDialog(
					this.host.fragment.getText(R.string.error_spotify_message_no_play_on_demand),
					SpotifyPlaylistFragment.UPSELL_DIALOG_TAG,
					this.host.fragment.getText(R.string.action_more_information));
		} else {
			CallResult enqueueResult;
			{
				PlayerApi bridge = this.sessionHolder.getPlayerApi();
				
				// With no bridge in the session the enqueue is skipped and neither callback fires.
				enqueueResult = (bridge == null)
					? null
					: bridge.queue(this.item.id);
			}
			
			if (enqueueResult != null) {
				// Success confirms with a snackbar; failure shows an error dialog rather than the
				// Spotify app fallback used for playing.
				enqueueResult
					.setResultCallback(new QueueAddedSnackbarCallback(this.host))
					.setErrorCallback(new ShowQueueErrorHandler(this.host));
			}
		}
	}
}
