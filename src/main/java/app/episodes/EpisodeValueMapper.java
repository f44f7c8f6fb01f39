/*
 * Maps an episode to its pubDate value as a plain Object, the same result EpisodeFieldMapper gives
 * for that episode.
 */
package app.episodes;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;

public final class EpisodeValueMapper implements Function<ArchiveEpisodeLoader.Episode, Object> {

	public static final EpisodeValueMapper INSTANCE = new EpisodeValueMapper();

	@Override
	public Object apply(final ArchiveEpisodeLoader.Episode episode) {
		return episode.pubDate;
	}
}
