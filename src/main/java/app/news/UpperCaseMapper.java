/*
 * Function that upper-cases a string by English locale rules, so the result does not depend on the
 * device locale.
 */
package app.news;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseMapper
        implements Function {
    public static final app.news.UpperCaseMapper INSTANCE = new app.news.UpperCaseMapper();

    @Override
    public Object apply(Object item) {
        return ((String)item).toUpperCase(Locale.ENGLISH);
    }
}
