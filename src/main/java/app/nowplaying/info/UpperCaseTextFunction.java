/*
 * Upper-cases each mapped String using English locale rules, so the output is the same on every
 * device locale.
 */
package app.nowplaying.info;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseTextFunction implements Function {

    public static final UpperCaseTextFunction INSTANCE = new UpperCaseTextFunction();

    @Override
    public final Object apply(Object t) {
        return ((String) t).toUpperCase(Locale.ENGLISH);
    }
}
