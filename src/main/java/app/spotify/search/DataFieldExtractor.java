/*
 * Maps a Spotify artist to its name field; a null name passes through unchanged.
 */
package app.spotify.search;

import app.json.SpotifyAuth;
import com.annimon.stream.function.Function;

public final class DataFieldExtractor implements Function {
    public static final DataFieldExtractor INSTANCE = new DataFieldExtractor();

    public DataFieldExtractor() {
        super();
    }

    @Override
    public String apply(Object input) {
        return ((SpotifyAuth.JsonParsers.Artist) input).name;
    }
}
