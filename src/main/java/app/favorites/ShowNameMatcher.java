/*
 * Accepts an episode whose title and DJ combine to the show title, ignoring case: program title
 * "Morning Mix" and DJ "the Crew" match the show "morning mix with the crew".
 */
package app.favorites;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class ShowNameMatcher implements Predicate {
    public final ScheduleLoader.Show show;

    public ShowNameMatcher(ScheduleLoader.Show show) {
        super();
        this.show = show;
    }

    @Override
    public boolean test(Object o) {
        ArchiveEpisodeLoader.Episode archiveEpisode = (ArchiveEpisodeLoader.Episode) o;
        return show.title.equalsIgnoreCase(archiveEpisode.programTitle + " with " + archiveEpisode.djName);
    }
}
