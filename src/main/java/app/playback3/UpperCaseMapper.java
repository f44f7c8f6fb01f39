/*
 * Maps each String to upper case under the fixed English locale, so results do not depend on the
 * device locale; i always becomes I.
 */
package app.playback3;

import java.util.Formatter;
import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseMapper implements Function {
    public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

    @Override
    public final Object apply(Object obj) {
        final String result;
        Formatter formatter = PlayHistoryModel.FORMATTER;
        result = ((String) obj).toUpperCase(Locale.ENGLISH);
        return result;
    }
}
