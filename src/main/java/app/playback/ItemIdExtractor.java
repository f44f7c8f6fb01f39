/*
 * Maps a parsed artist to its name field for stream mapping.
 */
package app.playback;

import app.json.SpotifyAuth.JsonParsers;
import com.annimon.stream.function.Function;

/** Maps an artist to its name. */
public final class ItemIdExtractor implements Function<JsonParsers.Artist, String> {
	/**
	 * No state, so this single instance is shared.
	 */
	public static final ItemIdExtractor INSTANCE = new ItemIdExtractor();
	
	@Override
	public String apply(JsonParsers.Artist artist) {
		return artist.name;
	}
}
