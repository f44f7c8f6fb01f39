/*
 * Tests a string against the stored value ignoring case; a null stored value never matches.
 */
package app.archive.segments;

import com.annimon.stream.function.Predicate;

public final class EqualsIgnoreCasePredicate implements Predicate<String> {

    public final String value;

    public EqualsIgnoreCasePredicate(String value) {
        this.value = value;
    }

    @Override
    public boolean test(String s) {
        return s.equalsIgnoreCase(value);
    }
}
