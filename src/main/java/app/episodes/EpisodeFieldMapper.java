package app.episodes;

import app.feed2.ArchiveEpisodeLoader;

/**
 * Maps an episode to its pubDate; setEpisodes uses this as its descending sort key.
 */
public final class EpisodeFieldMapper implements w1.i_2<ArchiveEpisodeLoader.Episode, Object> {

	public static final EpisodeFieldMapper INSTANCE = new EpisodeFieldMapper();

	@Override
	public Object apply(final ArchiveEpisodeLoader.Episode episode) {
		return episode.pubDate;
	}
}
