// Stand-in for com.spotify.protocol.types.Empty (Spotify App Remote SDK, not served here).
package com.spotify.protocol.types;

public class Empty {
}
