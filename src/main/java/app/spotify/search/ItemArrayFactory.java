/*
 * Allocates a Track array of the requested length, the generator a stream's toArray needs; a
 * negative length throws.
 */
package app.spotify.search;

import app.json.SpotifyAuth;
import com.annimon.stream.function.IntFunction;

public final class ItemArrayFactory implements IntFunction {
    public static final ItemArrayFactory INSTANCE = new ItemArrayFactory();

    public ItemArrayFactory() {
        super();
    }

    @Override
    public SpotifyAuth.JsonParsers.Track[] apply(int length) {
        return new SpotifyAuth.JsonParsers.Track[length];
    }
}
