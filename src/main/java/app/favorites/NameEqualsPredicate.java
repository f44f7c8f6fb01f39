/*
 * Accepts a show whose ID equals name, ignoring case; a null ID gives false, while a null name
 * throws.
 */
package app.favorites;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class NameEqualsPredicate implements Predicate {
    public final String name;

    public NameEqualsPredicate(String name) {
        super();
        this.name = name;
    }

    @Override
    public boolean test(Object o) {
        return name.equalsIgnoreCase(((ScheduleLoader.Show) o).showId);
    }
}
