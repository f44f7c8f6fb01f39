/*
 * Case-insensitive match against one stored media subtype, used by isM3u8MimeType with anyMatch
 * over the accepted subtypes.
 */
package app.stream;

import com.annimon.stream.function.Predicate;

public final class SubtypePredicate implements Predicate<String> {

    public final String expectedSubtype;

    public SubtypePredicate(final String expectedSubtype) {
        this.expectedSubtype = expectedSubtype;
    }

    @Override
    public boolean test(final String s) {
        return s.equalsIgnoreCase(expectedSubtype);
    }
}
