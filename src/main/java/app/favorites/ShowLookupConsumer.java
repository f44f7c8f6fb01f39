package app.favorites;

import java.util.Objects;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import t.h_2;
import v1.r_2;
import util.function.a0_2;
import util.function.f_2;
import util.function.y_2;
import y1.b_2;
import z1.u_2;

/**
 * Finds the archive episode for a show and puts show to episode into the sink. A show that matches
 * in neither pass adds nothing.
 */
public final class ShowLookupConsumer implements f_2 {
    public final Iterable<ArchiveEpisodeLoader.Episode> items;
    public final a0_2 filter;
    public final h_2 sink;

    public ShowLookupConsumer(Iterable<ArchiveEpisodeLoader.Episode> items, a0_2 filter, h_2 sink) {
        super();
        this.items = items;
        this.filter = filter;
        this.sink = sink;
    }

    @Override
    public void a(Object o) {
        r_2 fallbackMatch = r_2.b;
        final Iterable<ArchiveEpisodeLoader.Episode> items = this.items;
        final a0_2 filter = this.filter;
        final h_2 sink = this.sink;
        final ScheduleLoader.Show show = (ScheduleLoader.Show) o;

        Objects.requireNonNull(items);
        // First pass: items that pass the filter and whose program title equals the show title,
        // ignoring case. Only the first match is used.
        u_2 matches = new u_2<>(new u_2<>(new b_2<>(items), filter), new NameMatchesPredicate(show));
        r_2 match;
        if (matches.hasNext()) {
            match = new r_2<>(matches.next());
        } else {
            match = fallbackMatch;
        }

        Object found = match.a;
        if (found == null) {
            // Retry among the items the filter rejects that name a DJ, matching on title and DJ.
            Objects.requireNonNull(items);
            u_2 rejected = new u_2<>(new b_2<>(items), new y_2(filter));
            v1.u_2 withDj = new v1.u_2<>(null, new u_2<>(rejected, new y_2(EmptyFieldPredicate.INSTANCE)));
            // The fallback compares against "<program title> with <DJ name>", so a show titled
            // "Foo with Bar" matches program "Foo" by DJ "Bar".
            u_2 fallbackMatches = new u_2<>(withDj.b, new ShowNameMatcher(show));
            if (fallbackMatches.hasNext()) {
                fallbackMatch = new r_2<>(fallbackMatches.next());
            }
            found = fallbackMatch.d(null);
        }

        ArchiveEpisodeLoader.Episode episode = (ArchiveEpisodeLoader.Episode) found;

        // When both passes miss, the sink is left unchanged.
        if (episode != null) {
            sink.put(
                show,
                episode
            );
        }
    }
}
