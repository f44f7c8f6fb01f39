package app.archive;

import app.feed2.ArchiveEpisodeLoader;
import util.function.a0_2;

public final class KeyMatchPredicate implements a0_2<ArchiveEpisodeLoader.Episode> {
    public final String key;

    /**
     * Every episode tested by this predicate is matched against this one key.
     */
    public KeyMatchPredicate(String key) {
        this.key = key;
    }

    @Override
    public boolean test(ArchiveEpisodeLoader.Episode e) {
        return RecentEpisodeItem.matchesQuery(e, key);
    }
}
