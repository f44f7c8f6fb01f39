/*
 * Indexed predicate over home config items that ignores the position. Items that are not Spotify
 * items never pass, and Objects.equals lets a null playlist id match an item whose spotifyId is
 * null.
 */
package app.carousel;

import java.util.Objects;

import app.feed2.HomeConfigLoader;
import com.annimon.stream.function.IndexedPredicate;

/**
 * Passes the Spotify item whose playlist id is the given one.
 */
public final class ResultCollector implements IndexedPredicate {
    public final String playlistId;
    public ResultCollector(final String playlistId) {this.playlistId = playlistId;}

    @Override
    public final boolean test(final int position, final Object param) {
        return param instanceof HomeConfigLoader.SpotifyItem
                && Objects.equals(playlistId, ((HomeConfigLoader.SpotifyItem) param).spotifyId);
    }
}
