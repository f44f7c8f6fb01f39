/*
 * Upper-cases with the English locale so results don't change under locales such as Turkish;
 * joinKeys uses it to build bundle keys.
 */
package app.archive;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseMapper implements Function<String, String> {
    public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

    @Override
    public String apply(String s) {
        return s.toUpperCase(Locale.ENGLISH);
    }
}
