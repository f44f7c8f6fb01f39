/*
 * Ignores the empty reply of a Spotify remote call; one shared instance serves calls whose
 * failures go to a separate error callback.
 */
package app.playback;

import com.spotify.protocol.types.Empty;
import com.spotify.protocol.client.CallResult;

/** An empty result callback. */
public final class NoOpResultCallback implements CallResult.ResultCallback<Empty> {
	public static final NoOpResultCallback INSTANCE = new NoOpResultCallback();
	
	@Override
	public void onResult(Empty data) {
		// do nothing
	}
}
