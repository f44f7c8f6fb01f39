/*
 * Routes any reported error to SpotifySearchFragment.showErrorMessage with the session listener's
 * host, the same as ConnectErrorHandler.
 */
package app.spotify.search;

import com.spotify.protocol.client.ErrorCallback;

public final class PlaybackErrorHandler implements ErrorCallback {
    public final SpotifySessionListener owner;

    public PlaybackErrorHandler(SpotifySessionListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onError(Throwable t) {
        final SpotifySessionListener owner = this.owner;
        SpotifySearchFragment.showErrorMessage(owner.host, t);
    }
}
