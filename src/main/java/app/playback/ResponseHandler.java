/*
 * Listens for the outcome of connecting to the Spotify app remote on behalf of one fragment and
 * one track. A failed connection shows the fragment's error dialog. A successful one asks the user
 * API for capabilities, hands the remote and track to QueueAddCallback for the result and routes
 * errors to ShowPlaybackErrorHandler.
 */
package app.playback;

import app.json.SpotifyAuth;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.android.appremote.api.UserApi;
import com.spotify.protocol.client.CallResult;

public class ResponseHandler implements Connector.ConnectionListener {
    public final SpotifyPlaylistFragment fragment;

    public final SpotifyAuth.JsonParsers.Track track;

    public ResponseHandler(SpotifyPlaylistFragment fragment, SpotifyAuth.JsonParsers.Track track) {
        this.fragment = fragment;
        this.track = track;
    }

    @Override
    public void onFailure(final Throwable throwable) {
        SpotifyPlaylistFragment.showErrorDialog(this.fragment, throwable);
    }

    @Override
    public void onConnected(final SpotifyAppRemote remote) {
        final UserApi api = remote.getUserApi();
        final CallResult callResult = (api == null) ? null : api.getCapabilities();
        // With no user API nothing is requested, so neither callback ever runs.
        if (api == null) {
            return;
        }
        callResult.setResultCallback(new QueueAddCallback(this, remote, this.track));
        callResult.setErrorCallback(new ShowPlaybackErrorHandler(this));
    }
}
