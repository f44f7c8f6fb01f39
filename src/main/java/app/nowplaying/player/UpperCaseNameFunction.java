/*
 * Upper-cases each mapped String with Locale.ENGLISH, so the casing does not change with the
 * device's locale.
 */
package app.nowplaying.player;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseNameFunction implements Function {

    public static final UpperCaseNameFunction INSTANCE = new UpperCaseNameFunction();

    @Override
    public final Object apply(Object t) {
        return ((String) t).toUpperCase(Locale.ENGLISH);
    }
}
