/*
 * Accepts an episode whose program title equals the show's title, ignoring case, so "night set"
 * matches "Night Set"; the show's title must be non-null or every test throws.
 */
package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class NameMatchesPredicate implements Predicate {
    public final ScheduleLoader.Show show;

    public NameMatchesPredicate(ScheduleLoader.Show show) {
        super();
        this.show = show;
    }

    @Override
    public boolean test(Object o) {
        ArchiveEpisodeLoader.Episode archiveEpisode = (ArchiveEpisodeLoader.Episode) o;
        return show.title.equalsIgnoreCase(archiveEpisode.programTitle);
    }
}
