/*
 * Passes shows whose title is non-null, the condition NameMatchesPredicate and ShowNameMatcher
 * need before they call equalsIgnoreCase on that title.
 */
package app.favorites;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class NonNullNamePredicate implements Predicate {
    public static final NonNullNamePredicate INSTANCE = new NonNullNamePredicate();

    public NonNullNamePredicate() {
        super();
    }

    @Override
    public boolean test(Object o) {
        ScheduleLoader.Show show = (ScheduleLoader.Show) o;
        return show.title != null;
    }
}
