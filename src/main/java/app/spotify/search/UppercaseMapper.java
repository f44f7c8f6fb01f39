/*
 * Upper-cases a string with Locale.ENGLISH, so the result does not depend on the device locale:
 * "title" becomes "TITLE" even under Turkish settings.
 */
package app.spotify.search;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UppercaseMapper implements Function {
    public static final UppercaseMapper INSTANCE = new UppercaseMapper();

    public UppercaseMapper() {
        super();
    }

    @Override
    public String apply(Object value) {
        return ((String) value).toUpperCase(Locale.ENGLISH);
    }
}
