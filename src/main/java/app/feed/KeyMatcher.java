package app.feed;

import android.util.Pair;

import v1.Optional;

import util.function.Predicate;

/**
 * Header names match ignoring case. The optional's value must be non-null.
 */
public final class KeyMatcher implements Predicate<Optional<Pair<String, String>>> {
    public final String expected;

    public KeyMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    public final boolean test(Optional<Pair<String, String>> optional) {
        return expected.equalsIgnoreCase(optional.value.first);
    }
}
