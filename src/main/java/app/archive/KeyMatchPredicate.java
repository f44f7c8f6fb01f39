/*
 * Filters archive episodes down to those matching one fixed search key;
 * RecentEpisodeItem.matchesQuery decides what a match is.
 */
package app.archive;

import app.feed2.ArchiveEpisodeLoader;
import com.annimon.stream.function.Predicate;

public final class KeyMatchPredicate implements Predicate<ArchiveEpisodeLoader.Episode> {
    public final String key;

    public KeyMatchPredicate(String key) {
        this.key = key;
    }

    @Override
    public boolean test(ArchiveEpisodeLoader.Episode e) {
        return RecentEpisodeItem.matchesQuery(e, key);
    }
}
