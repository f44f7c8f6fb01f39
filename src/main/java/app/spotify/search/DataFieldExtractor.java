package app.spotify.search;

import app.json.SpotifyAuth;
import util.function.i_2;

public final class DataFieldExtractor implements i_2 {
    public static final DataFieldExtractor INSTANCE = new DataFieldExtractor();

    public DataFieldExtractor() {
        super();
    }

    @Override
    public String apply(Object input) {
        // Maps an artist to its name, the same as SecondaryFieldExtractor.
        return ((SpotifyAuth.JsonParsers.Artist) input).name;
    }
}
