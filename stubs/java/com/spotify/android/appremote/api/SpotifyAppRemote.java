// Stand-in for com.spotify.android.appremote.api.SpotifyAppRemote (Spotify App Remote SDK, not served here).
// Only the members the app calls. No Spotify app can be reached from here, so connect() always fails
// through the listener, as the SDK does when the Spotify app is missing.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class SpotifyAppRemote {
    private final PlayerApi playerApi;
    private final UserApi userApi;
    private boolean connected;

    SpotifyAppRemote(PlayerApi playerApi, UserApi userApi) {
        this.playerApi = playerApi;
        this.userApi = userApi;
        this.connected = true;
    }

    public static boolean isSpotifyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.spotify.music", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        listener.onFailure(new IllegalStateException("Spotify app remote is not available"));
    }

    public static void disconnect(SpotifyAppRemote remote) {
        if (remote != null) {
            remote.connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public PlayerApi getPlayerApi() {
        return playerApi;
    }

    public UserApi getUserApi() {
        return userApi;
    }
}
