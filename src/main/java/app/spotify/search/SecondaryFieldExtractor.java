package app.spotify.search;

import app.json.SpotifyAuth;
import util.function.i_2;

public final class SecondaryFieldExtractor implements i_2 {
    public static final SecondaryFieldExtractor INSTANCE = new SecondaryFieldExtractor();

    public SecondaryFieldExtractor() {
        super();
    }

    @Override
    public String apply(Object input) {
        // Same mapping as DataFieldExtractor: an artist to its name.
        return ((SpotifyAuth.JsonParsers.Artist) input).name;
    }
}
