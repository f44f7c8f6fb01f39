/*
 * Marks the given track id as expanded in the host's search adapter; the host and its adapter must
 * be non-null when this runs.
 */
package app.spotify.search;

import com.annimon.stream.function.Consumer;

public final class TrackIdConsumer implements Consumer {
    public final SpotifySearchFragment host;

    public TrackIdConsumer(final SpotifySearchFragment host) {
        this.host = host;
    }

    @Override
    public final void accept(final Object value) {
        final SpotifySearchFragment host = this.host;
        final String trackId = (String) value;
        host.adapter.setExpandedState(trackId, true);
    }
}
