/*
 * Stream predicate that keeps only tracks with no recorded expanded flag in the host fragment's
 * adapter, reading the adapter each time it tests.
 */
package app.spotify.search;

import app.json.SpotifyAuth;
import com.annimon.stream.function.Predicate;

public final class UnexpandedTrackFilter implements Predicate {

    public final SpotifySearchFragment host;

    public UnexpandedTrackFilter(SpotifySearchFragment host) {
        this.host = host;
    }

    @Override
    public final boolean test(Object arg) {
        return this.host.adapter.getExpandedState(((SpotifyAuth.JsonParsers.Track) arg).id) == null;
    }
}
