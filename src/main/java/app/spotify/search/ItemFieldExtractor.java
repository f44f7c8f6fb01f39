/*
 * Unwraps a SpotifyTrackItem to the Track it holds, so a stream of list items can be mapped back
 * to tracks.
 */
package app.spotify.search;

import app.json.SpotifyAuth;
import com.annimon.stream.function.Function;

public final class ItemFieldExtractor implements Function {
    public static final ItemFieldExtractor INSTANCE = new ItemFieldExtractor();

    public ItemFieldExtractor() {
        super();
    }

    @Override
    public SpotifyAuth.JsonParsers.Track apply(Object spotifyTrackItem) {
        return ((SpotifyTrackItem) spotifyTrackItem).track;
    }
}
