/*
 * Acts as the connection listener for playing one track through the Spotify app remote. Once
 * connected, it requests the user API's capabilities and passes the result to
 * PlayOnDemandCallback, with StopPlaybackOnFailure as the error callback. If the connection fails,
 * it instead opens the track's "spotify" external URL in a custom tab.
 */
package app.playback;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import app.json.SpotifyAuth;

import app.util.AppHelpers;
import okhttp3.HttpUrl;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.android.appremote.api.UserApi;
import com.spotify.protocol.client.CallResult;

public class PlayTrackCallback implements Connector.ConnectionListener {
    public final SpotifyPlaylistFragment fragment;
    public final SpotifyAuth.JsonParsers.Track playlist;

    public PlayTrackCallback(SpotifyPlaylistFragment fragment, SpotifyAuth.JsonParsers.Track playlist) {
        this.fragment = fragment;
        this.playlist = playlist;
    }

    @Override
    public void onFailure(Throwable throwable) {
        resolveSpotifyApp();
    }

    @Override
    public void onConnected(SpotifyAppRemote connection) {
        UserApi connector = connection.getUserApi();
        CallResult callResult;
        if (connector == null) {
            callResult = null;
        } else {
            callResult = connector.getCapabilities();
        }
        // If there is no user API, no capabilities request is made, and the method returns without
        // playing anything and without the web fallback.
        if (callResult == null) {
            return;
        }

        SpotifyAuth.JsonParsers.Track track = this.playlist;
        callResult.setResultCallback(new PlayOnDemandCallback(this, connection, track));
        callResult.setErrorCallback(new StopPlaybackOnFailure(this));
    }

    public final ComponentName resolveSpotifyApp() {
        Context context = fragment.getContext();
        HttpUrl externalUrl = playlist.externalUrls.get("spotify");
        // It needs both a "spotify" URL and a fragment that is still attached; otherwise it
        // returns null and nothing is opened.
        if (externalUrl != null && context != null) {
            return AppHelpers.openCustomTab(context, Uri.parse(externalUrl.toString()));
        }
        return null;
    }
}
