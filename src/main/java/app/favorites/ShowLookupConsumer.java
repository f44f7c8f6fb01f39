/*
 * Finds one archive episode for each show it is handed and records the pair in sink. The first
 * pass takes the first episode that passes filter and whose program title matches the show title.
 * Only if none does, a second pass scans the episodes filter rejects, keeps those naming a DJ, and
 * takes the first whose title plus " with " plus DJ name matches. A show with no match adds
 * nothing to sink.
 */
package app.favorites;

import java.util.Objects;

import app.feed2.ArchiveEpisodeLoader;
import app.feed2.ScheduleLoader;
import androidx.collection.ArrayMap;
import com.annimon.stream.Optional;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.iterator.LazyIterator;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Stream;

public final class ShowLookupConsumer implements Consumer {
    public final Iterable<ArchiveEpisodeLoader.Episode> items;
    public final Predicate filter;
    public final ArrayMap sink;

    public ShowLookupConsumer(Iterable<ArchiveEpisodeLoader.Episode> items, Predicate filter, ArrayMap sink) {
        super();
        this.items = items;
        this.filter = filter;
        this.sink = sink;
    }

    @Override
    public void accept(Object o) {
        Optional fallbackMatch = Optional.empty();
        final Iterable<ArchiveEpisodeLoader.Episode> items = this.items;
        final Predicate filter = this.filter;
        final ArrayMap sink = this.sink;
        final ScheduleLoader.Show show = (ScheduleLoader.Show) o;

        Objects.requireNonNull(items);
        // Each pass builds a fresh lazy iterator over items, so items must be iterable more than
        // once, and the order of items decides which match wins.
        ObjFilter matches = new ObjFilter<>(new ObjFilter<>(new LazyIterator<>(items), filter), new NameMatchesPredicate(show));
        Optional match;
        if (matches.hasNext()) {
            match = Optional.of(matches.next());
        } else {
            match = fallbackMatch;
        }

        Object found = match.orElse(null);
        if (found == null) {
            // Retry among the items the filter rejects that name a DJ, matching on title and DJ.
            Objects.requireNonNull(items);
            ObjFilter rejected = new ObjFilter<>(new LazyIterator<>(items), Predicate.Util.negate(filter));
            Stream withDj = Stream.of(new ObjFilter<>(rejected, Predicate.Util.negate(EmptyFieldPredicate.INSTANCE)));
            ObjFilter fallbackMatches = new ObjFilter<>(withDj.iterator(), new ShowNameMatcher(show));
            if (fallbackMatches.hasNext()) {
                fallbackMatch = Optional.of(fallbackMatches.next());
            }
            found = fallbackMatch.orElse(null);
        }

        ArchiveEpisodeLoader.Episode episode = (ArchiveEpisodeLoader.Episode) found;

        // ArrayMap.put replaces any earlier episode if the same show is accepted twice.
        if (episode != null) {
            sink.put(
                show,
                episode
            );
        }
    }
}
