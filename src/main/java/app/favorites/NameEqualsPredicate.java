package app.favorites;

import app.feed2.ScheduleLoader;
import util.function.a0_2;

public final class NameEqualsPredicate implements a0_2 {
    public final String name;

    public NameEqualsPredicate(String name) {
        super();
        this.name = name;
    }

    @Override
    public boolean test(Object o) {
        // Compares the name with the show ID, not its title, ignoring case.
        return name.equalsIgnoreCase(((ScheduleLoader.Show) o).showId);
    }
}
