/*
 * Upper-cases a string with English locale rules, so buildKey gives the same keys whatever the
 * device locale.
 */
package app.collection;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UppercaseFunction implements Function {
    public static final UppercaseFunction INSTANCE = new UppercaseFunction();

    @Override
    public final Object apply(Object value) {
        String text = (String) value;
        return text.toUpperCase(Locale.ENGLISH);
    }
}
