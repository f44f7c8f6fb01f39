/*
 * Function that maps an archived Episode to its pubDate. QueryToUriMapper uses it as the sort key
 * when it picks the newest episode.
 */
package app.episode;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Function;

public final class EpisodeIdExtractor implements Function {

    public static final EpisodeIdExtractor INSTANCE = new EpisodeIdExtractor();

    private EpisodeIdExtractor() {

    }

    @Override
    public final Object apply(final Object o) {
        return ((ArchiveEpisodeLoader.Episode) o).pubDate;
    }
}
