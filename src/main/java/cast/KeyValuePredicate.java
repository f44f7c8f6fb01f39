/*
 * Filter over ContentValues rows, with the key and the upper bound fixed at construction.
 */
package cast;

import android.content.ContentValues;

import com.annimon.stream.function.Predicate;

/**
 * Matches values whose long under key is at most the given value, e.g. segments starting at or
 * before a stream position. Values without the key do not match.
 */
public final class KeyValuePredicate implements Predicate<ContentValues> {
    public final String key;
    public final long value;

    public KeyValuePredicate(String key, long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean test(ContentValues values) {
        // getAsLong gives null for a missing or unconvertible value, which fails the test.
        // Example: with value 5000, 3000 and 5000 pass and 7000 fails.
        final Long found = values.getAsLong(key);
        return found != null && found <= value;
    }
}
