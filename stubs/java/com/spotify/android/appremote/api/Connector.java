// Stand-in for com.spotify.android.appremote.api.Connector (Spotify App Remote SDK, not served here).
// Only the listener the app implements.
package com.spotify.android.appremote.api;

public interface Connector {
    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable throwable);
    }
}
