package app.spotify.search;

import app.json.SpotifyAuth;
import util.function.i_2;

public final class ItemFieldExtractor implements i_2 {
    public static final ItemFieldExtractor INSTANCE = new ItemFieldExtractor();

    public ItemFieldExtractor() {
        super();
    }

    @Override
    public SpotifyAuth.JsonParsers.Track apply(Object spotifyTrackItem) {
        // Unwraps the track from a list item. The item must be a SpotifyTrackItem.
        return ((SpotifyTrackItem) spotifyTrackItem).track;
    }
}
