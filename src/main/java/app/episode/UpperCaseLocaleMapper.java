/*
 * Function that uppercases a String under Locale.ENGLISH rather than the default locale. Only its
 * shared INSTANCE exists, because the constructor is private.
 */
package app.episode;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseLocaleMapper implements Function {
    public static final UpperCaseLocaleMapper INSTANCE = new UpperCaseLocaleMapper();

    private UpperCaseLocaleMapper() {

    }

    @Override
    public final Object apply(final Object o) {
        final String string = (String) o;
        final String action = MediaSessionCallback.SKIP_TO_SEGMENT_BY_ID;
        // A fixed locale keeps the mapping stable across devices, so "episode" always gives
        // "EPISODE".
        return string.toUpperCase(Locale.ENGLISH);
    }
}
