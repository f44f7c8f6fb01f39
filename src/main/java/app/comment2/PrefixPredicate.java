package app.comment2;

import com.annimon.stream.function.Predicate;

// Matches strings whose lower-case form starts with the stored prefix
public final class PrefixPredicate implements Predicate<String> {
    public final String prefix;

    public PrefixPredicate(final String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean test(String s) {
        // Only the tested string is lower-cased, so the prefix must already be lower case.
        return s.toLowerCase().startsWith(prefix);
    }
}
