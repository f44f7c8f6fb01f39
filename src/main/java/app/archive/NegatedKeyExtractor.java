package app.archive;

import util.function.i_2;

public final class NegatedKeyExtractor implements i_2<RecentEpisodeItem, Long> {
    public static final i_2<RecentEpisodeItem, Long> instance = new NegatedKeyExtractor();

    @Override
    public Long apply(RecentEpisodeItem e) {
        // Negating the publish time makes an ascending order on this key list newer episodes
        // first.
        return -e.episode.pubDate.epochMillis;
    }
}
