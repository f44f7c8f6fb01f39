/*
 * Upper-cases strings with the English locale, so the result does not depend on the device locale,
 * as it would for "i" under Turkish rules.
 */
package app.cast;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseFunction implements Function<String,String> {

    public static final UpperCaseFunction INSTANCE = new UpperCaseFunction();

    @Override
    public String apply(String value) {
        return value.toUpperCase(Locale.ENGLISH);
    }
}
