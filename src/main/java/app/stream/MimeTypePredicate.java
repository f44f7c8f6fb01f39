/*
 * Case-insensitive equality against one stored MIME type. AacUriPredicate applies it with anyMatch
 * over its candidate types.
 */
package app.stream;

import com.annimon.stream.function.Predicate;

public final class MimeTypePredicate implements Predicate<String> {

    public final String expectedMimeType;

    public MimeTypePredicate(final String expectedMimeType) {
        this.expectedMimeType = expectedMimeType;
    }

    @Override
    public boolean test(final String s) {
        return s.equalsIgnoreCase(expectedMimeType);
    }
}
