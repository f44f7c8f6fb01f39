/*
 * Accepts a show only while the adapter's pendingValues map holds an entry under its showId,
 * reading the live map on each call.
 */
package app.archive;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class CachedKeyFilter implements Predicate<ScheduleLoader.Show> {
    public final EpisodeAdapter adapter;

    public CachedKeyFilter(EpisodeAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean test(ScheduleLoader.Show show) {
        return adapter.pendingValues.containsKey(show.showId);
    }
}
