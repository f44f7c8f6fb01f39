/*
 * Keeps index-item pairs whose item has a description that the adapter can find and for which the
 * adapter reports new episodes.
 */
package app.archive;

import android.util.Pair;

import com.annimon.stream.function.Predicate;

public final class ValidTitleFilter implements Predicate<Pair<Integer, RecentEpisodeItem>> {
    public final RecentEpisodeAdapter database;

    public ValidTitleFilter(RecentEpisodeAdapter database) {
        this.database = database;
    }

    @Override
    public boolean test(Pair<Integer, RecentEpisodeItem> item) {
        RecentEpisodeItem data = item.second;
        String description = data.findDescription(database);
        // A null description fails the test at once, so hasNewEpisodes is never called with null.
        return description != null && database.hasNewEpisodes(description, data.episode);
    }
}
