/*
 * Case-insensitive match against one stored major media type, used by isM3u8MimeType with anyMatch
 * over application and audio.
 */
package app.stream;

import com.annimon.stream.function.Predicate;

public final class TypePredicate implements Predicate<String> {

    public final String expectedType;

    public TypePredicate(final String expectedType) {
        this.expectedType = expectedType;
    }

    @Override
    public boolean test(final String s) {
        return s.equalsIgnoreCase(expectedType);
    }
}
