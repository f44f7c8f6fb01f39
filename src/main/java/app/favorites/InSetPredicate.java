/*
 * Accepts a show whose ID, upper-cased in the default locale, is in the set; the set must hold
 * upper-case IDs for a match.
 */
package app.favorites;

import java.util.Set;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class InSetPredicate implements Predicate {
    public final Set<String> names;

    public InSetPredicate(Set<String> names) {
        super();
        this.names = names;
    }

    @Override
    public boolean test(Object o) {
        return names.contains(((ScheduleLoader.Show) o).showId.toUpperCase());
    }
}
