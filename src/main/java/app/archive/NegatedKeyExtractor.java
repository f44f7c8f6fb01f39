/*
 * Gives each item the negated publication time in milliseconds as its sort key, so an ascending
 * sort puts the newest first.
 */
package app.archive;

import com.annimon.stream.function.Function;

public final class NegatedKeyExtractor implements Function<RecentEpisodeItem, Long> {
    public static final Function<RecentEpisodeItem, Long> instance = new NegatedKeyExtractor();

    @Override
    public Long apply(RecentEpisodeItem e) {
        return -e.episode.pubDate.toEpochMilli();
    }
}
