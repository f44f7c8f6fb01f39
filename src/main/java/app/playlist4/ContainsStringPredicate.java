/*
 * Tests whether a string contains a fixed substring. filter builds one with the lowercased query
 * and passes lowercased title and subtitle text.
 */
package app.playlist4;

import com.annimon.stream.function.Predicate;

public final class ContainsStringPredicate implements Predicate<String> {

    public final String substring;

    public ContainsStringPredicate(String substring) {
        this.substring = substring;
    }

    @Override
    public final boolean test(String input) {
        return input.contains(this.substring);
    }
}
