/*
 * Function that uppercases a String using English case rules. Its single private-constructed
 * INSTANCE is shared wherever a locale-independent uppercase mapping is needed.
 */
package app.episode;

import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;

import java.util.Locale;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

public final class UpperCaseEnglishMapper implements Function {
    public static final UpperCaseEnglishMapper INSTANCE = new UpperCaseEnglishMapper();

    private UpperCaseEnglishMapper() {

    }

    @Override
    public final Object apply(final Object o) {
        final String string = (String) o;
        final Duration duration = MediaButtonReceiver.defaultDelay;
        // With a fixed Locale.ENGLISH, "title" always becomes "TITLE", including under locales
        // with special casing rules.
        return string.toUpperCase(Locale.ENGLISH);
    }
}
