/*
 * Identity function on strings; HtmlPreviewLoader uses it to make each key selector its own map
 * key.
 */
package app.feed;

import com.annimon.stream.function.Function;

public final class KeyPassthrough implements Function<String, String> {
    public static final KeyPassthrough INSTANCE = new KeyPassthrough();

    @Override
    public final String apply(String key) {
        return key;
    }
}
