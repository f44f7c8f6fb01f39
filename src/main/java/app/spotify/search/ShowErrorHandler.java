/*
 * Routes any reported error to SpotifySearchFragment.showErrorMessage with the connect listener's
 * host, the same as ErrorHandler.
 */
package app.spotify.search;

import com.spotify.protocol.client.ErrorCallback;

public final class ShowErrorHandler implements ErrorCallback {
    public final SpotifyConnectListener owner;

    public ShowErrorHandler(SpotifyConnectListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onError(Throwable t) {
        final SpotifyConnectListener owner = this.owner;
        SpotifySearchFragment.showErrorMessage(owner.host, t);
    }
}
