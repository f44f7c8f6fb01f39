/*
 * Stateless stream mapping function that turns a Spotify track into its id, so a single INSTANCE
 * can be shared.
 */
package app.spotify.search;

import app.json.SpotifyAuth;
import com.annimon.stream.function.Function;

public final class TrackUriExtractor implements Function {

    public static final TrackUriExtractor INSTANCE = new TrackUriExtractor();

    @Override
    public final Object apply(Object arg) {
        return ((SpotifyAuth.JsonParsers.Track) arg).id;
    }
}
