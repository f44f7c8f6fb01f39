/*
 * Maps a parsed artist to its name field, offered as one shared stateless function for stream
 * mapping.
 */
package app.playback;

import app.json.SpotifyAuth.JsonParsers;
import com.annimon.stream.function.Function;

/** Maps an artist to its name. */
public final class ItemUriExtractor implements Function<JsonParsers.Artist, String> {
	public static final ItemUriExtractor INSTANCE = new ItemUriExtractor();
	
	@Override
	public String apply(JsonParsers.Artist artist) {
		final String tag = SpotifyPlaylistFragment.GENERIC_DIALOG_TAG;
		// Returns the field unchanged, null included.
		return artist.name;
	}
}
