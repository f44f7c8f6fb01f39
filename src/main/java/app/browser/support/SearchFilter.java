/*
 * Predicate that matches a show when its title contains the query, ignoring case, or when any DJ
 * name passes SubstringFilter with the same query.
 */
package app.browser.support;

import app.feed2.ScheduleLoader;
import app.util.AppHelpers;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

public final class SearchFilter implements Predicate<ScheduleLoader.Show> {
    public final String query;

    public SearchFilter(String query) {
        this.query = query;
    }

    @Override
    public boolean test(ScheduleLoader.Show show) {
        final String query = this.query;

        // A null title falls through to the DJ-name check. An empty djNames array skips building
        // the stream.
        return (show.title != null && AppHelpers.containsIgnoreCase(show.title, query))
                || (show.djNames.length > 0
                        && Stream.of(show.djNames).anyMatch(new SubstringFilter(query)));
    }
}
