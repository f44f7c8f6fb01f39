package app.spotify.search;

import app.json.SpotifyAuth;

public final class UnexpandedTrackFilter implements w1.a0_2 {

    public final SpotifySearchFragment host;

    public UnexpandedTrackFilter(SpotifySearchFragment host) {
        this.host = host;
    }

    @Override
    public final boolean test(Object arg) {
        return this.host.adapter.getExpandedState(((SpotifyAuth.JsonParsers.Track) arg).id) == null;
    }
}
