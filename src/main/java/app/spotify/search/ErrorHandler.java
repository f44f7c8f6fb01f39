/*
 * Routes a failed play call, as CapabilitiesCallback attaches it, to
 * SpotifySearchFragment.showErrorMessage with the connect listener's host fragment.
 */
package app.spotify.search;

import com.spotify.protocol.client.ErrorCallback;

public final class ErrorHandler implements ErrorCallback {
    public final SpotifyConnectListener owner;

    public ErrorHandler(SpotifyConnectListener owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void onError(Throwable t) {
        final SpotifyConnectListener owner = this.owner;
        SpotifySearchFragment.showErrorMessage(owner.host, t);
    }
}
