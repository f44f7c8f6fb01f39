/*
 * Maps a string to its upper-case form using English rules, as a stream mapping function.
 */
package app.media.queue;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseMapper implements Function {

    public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

    @Override
    public Object apply(Object object) {
        final String string = (String) object;
        // A fixed locale keeps the result the same on every device, so for example "i" always
        // becomes "I" whatever the device language is.
        return string.toUpperCase(Locale.ENGLISH);
    }
}
