// Stand-in for com.spotify.protocol.client.ErrorCallback (Spotify App Remote SDK, not served here).
package com.spotify.protocol.client;

public interface ErrorCallback {
    void onError(Throwable throwable);
}
