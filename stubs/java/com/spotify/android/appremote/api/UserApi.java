// Stand-in for com.spotify.android.appremote.api.UserApi (Spotify App Remote SDK, not served here).
// Only the call the app makes.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Capabilities;

public interface UserApi {
    CallResult<Capabilities> getCapabilities();
}
