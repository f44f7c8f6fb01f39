/*
 * Returns its string unchanged, for use where a string-to-string function is needed.
 */
package app.feed;

import com.annimon.stream.function.Function;

public final class StringIdentity implements Function<String, String> {
    public static final StringIdentity INSTANCE = new StringIdentity();

    @Override
    public final String apply(String value) {
        return value;
    }
}
