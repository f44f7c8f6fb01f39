// Stand-in for com.spotify.android.appremote.api.PlayerApi (Spotify App Remote SDK, not served here).
// Only the calls the app makes.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Empty;

public interface PlayerApi {
    CallResult<Empty> play(String uri);

    CallResult<Empty> queue(String uri);
}
