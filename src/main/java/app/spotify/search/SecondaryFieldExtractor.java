/*
 * Maps a Spotify artist to its name, exactly as DataFieldExtractor does; a null name passes
 * through unchanged.
 */
package app.spotify.search;

import app.json.SpotifyAuth;
import com.annimon.stream.function.Function;

public final class SecondaryFieldExtractor implements Function {
    public static final SecondaryFieldExtractor INSTANCE = new SecondaryFieldExtractor();

    public SecondaryFieldExtractor() {
        super();
    }

    @Override
    public String apply(Object input) {
        return ((SpotifyAuth.JsonParsers.Artist) input).name;
    }
}
