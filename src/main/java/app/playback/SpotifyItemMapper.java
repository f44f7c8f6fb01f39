package app.playback;

import app.json.SpotifyAuth.JsonParsers;
import com.annimon.stream.function.Function;

/**
 * Helper class to map a {@link JsonParsers.Track} into a {@link EpisodeListItem}.
 */
public final class SpotifyItemMapper implements Function<JsonParsers.Track, EpisodeListItem> {
	public final JsonParsers.TrackPage source;
	
	public SpotifyItemMapper(JsonParsers.TrackPage source) {
		this.source = source;
	}
	
	/**
	 * Maps the track into an EpisodeListItem with the offset of the page.
	 */
	@Override
	public EpisodeListItem apply(JsonParsers.Track track) {
		// Every item mapped by one instance shares the offset of the source page, not its own
		// index.
		EpisodeListItem item = new EpisodeListItem(track, source.offset);
		// False both when the "spotify" entry is missing and when it maps to null.
		item.setEnabled(track.externalUrls.get("spotify") != null);
		return item;
	}
}
