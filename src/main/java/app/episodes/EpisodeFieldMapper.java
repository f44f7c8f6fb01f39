/*
 * Sort key for episodes: returns the pubDate value, which EpisodeListModel.setEpisodes compares in
 * reverse order, largest first.
 */
package app.episodes;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;

public final class EpisodeFieldMapper implements Function<ArchiveEpisodeLoader.Episode, Object> {

	public static final EpisodeFieldMapper INSTANCE = new EpisodeFieldMapper();

	@Override
	public Object apply(final ArchiveEpisodeLoader.Episode episode) {
		return episode.pubDate;
	}
}
