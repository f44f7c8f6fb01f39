/*
 * Passes only schedule shows whose sortTitle is null, through one shared instance that can serve
 * as a stream filter.
 */
package app.archive;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class NullDescriptorPredicate implements Predicate<ScheduleLoader.Show> {
    public static final Predicate<ScheduleLoader.Show> instance = new NullDescriptorPredicate();

    @Override
    public boolean test(ScheduleLoader.Show show) {
        return show.sortTitle == null;
    }
}
