package app.archive;

import app.feed2.ScheduleLoader;
import util.function.a0_2;

public final class NullDescriptorPredicate implements a0_2<ScheduleLoader.Show> {
    public static final a0_2<ScheduleLoader.Show> instance = new NullDescriptorPredicate();

    @Override
    public boolean test(ScheduleLoader.Show show) {
        // Matches shows with no sort title; a null show throws instead.
        return show.sortTitle == null;
    }
}
