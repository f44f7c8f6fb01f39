package app.spotify.search;

import app.json.SpotifyAuth;
import util.function.o_2;

public final class ItemArrayFactory implements o_2 {
    public static final ItemArrayFactory INSTANCE = new ItemArrayFactory();

    public ItemArrayFactory() {
        super();
    }

    /**
     * Returns a new Track array of the requested length, with every element null.
     */
    @Override
    public SpotifyAuth.JsonParsers.Track[] a(int length) {
        return new SpotifyAuth.JsonParsers.Track[length];
    }
}
