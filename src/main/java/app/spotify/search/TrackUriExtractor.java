package app.spotify.search;

import app.json.SpotifyAuth;

public final class TrackUriExtractor implements w1.i_2 {

    public static final TrackUriExtractor INSTANCE = new TrackUriExtractor();

    @Override
    public final Object apply(Object arg) {
        return ((SpotifyAuth.JsonParsers.Track) arg).id;
    }
}
