/*
 * Function that uppercases a String with the English locale, so the result does not depend on the
 * device's default locale.
 */
package app.episode;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class TitleUpperCaseMapper implements Function {
    public static final TitleUpperCaseMapper INSTANCE = new TitleUpperCaseMapper();

    private TitleUpperCaseMapper() {

    }

    @Override
    public final Object apply(final Object o) {
        final String string = (String) o;
        final String key = MediaPlaybackCallback.STREAM_POSITION_KEY;
        // Locale.ENGLISH maps "i" to "I" even where the default locale would produce a dotted
        // capital.
        return string.toUpperCase(Locale.ENGLISH);
    }
}
