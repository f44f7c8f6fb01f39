/*
 * Recovers the archive episode that a CompletedEpisodeItem was built from, reversing the mapping
 * done by EpisodeItemFactory.
 */
package app.episodes;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;

public final class ItemModelMapper implements Function<CompletedEpisodeItem, ArchiveEpisodeLoader.Episode> {

	public static final ItemModelMapper INSTANCE = new ItemModelMapper();

	@Override
	public ArchiveEpisodeLoader.Episode apply(final CompletedEpisodeItem episodeItem) {
		return episodeItem.episode;
	}
}
