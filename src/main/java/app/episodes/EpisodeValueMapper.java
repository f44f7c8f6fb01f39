package app.episodes;

import app.feed2.ArchiveEpisodeLoader;

/**
 * Returns pubDate, the same value EpisodeFieldMapper yields.
 */
public final class EpisodeValueMapper implements w1.i_2<ArchiveEpisodeLoader.Episode, Object> {

	public static final EpisodeValueMapper INSTANCE = new EpisodeValueMapper();

	@Override
	public Object apply(final ArchiveEpisodeLoader.Episode episode) {
		return episode.pubDate;
	}
}
