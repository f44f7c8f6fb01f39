/*
 * Tests whether an indexed name/value pair has the expected name, ignoring case; a null name never
 * matches.
 */
package app.feed;

import android.util.Pair;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Predicate;

public final class KeyMatcher implements Predicate<IntPair<Pair<String, String>>> {
    public final String expected;

    public KeyMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    public final boolean test(IntPair<Pair<String, String>> optional) {
        return expected.equalsIgnoreCase(optional.getSecond().first);
    }
}
