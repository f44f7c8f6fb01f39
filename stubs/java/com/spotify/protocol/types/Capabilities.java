// Stand-in for com.spotify.protocol.types.Capabilities (Spotify App Remote SDK, not served here).
// Only the field the app reads.
package com.spotify.protocol.types;

public class Capabilities {
    public final boolean canPlayOnDemand;

    public Capabilities(boolean canPlayOnDemand) {
        this.canPlayOnDemand = canPlayOnDemand;
    }
}
