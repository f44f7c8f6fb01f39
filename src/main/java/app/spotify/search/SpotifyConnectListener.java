/*
 * On a successful remote connection, asks the user API for account capabilities and routes the
 * reply to CapabilitiesCallback, with ShowErrorHandler taking request errors. A failed connection
 * is reported through the host fragment's static showErrorMessage.
 */
package app.spotify.search;

import com.spotify.protocol.client.CallResult;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.android.appremote.api.UserApi;

public class SpotifyConnectListener implements Connector.ConnectionListener {

    public final SpotifySearchFragment host;
    public final String trackUri;

    public SpotifyConnectListener(SpotifySearchFragment host, String trackUri) {
        this.host = host;
        this.trackUri = trackUri;
    }

    @Override
    public void onFailure(Throwable e) {
        SpotifySearchFragment.showErrorMessage(host, e);
    }

    @Override
    public void onConnected(SpotifyAppRemote connection) {
        UserApi userApi = connection.getUserApi();
        CallResult connectionState;
        if (userApi == null) {
            connectionState = null;
        } else {
            connectionState = userApi.getCapabilities();
        }
        // Without a user API no request is made, and no further callback fires for this
        // connection.
        if (userApi == null)
            return;
        final String trackUri = this.trackUri;
        connectionState.setResultCallback(new CapabilitiesCallback(this, connection, trackUri));
        connectionState.setErrorCallback(new ShowErrorHandler(this));
    }

}
