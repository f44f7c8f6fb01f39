/*
 * Function that uppercases each String with Locale.ENGLISH, so the same input gives the same
 * output whatever the device locale.
 */
package app.episode;

import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;

import java.util.Locale;

import org.threeten.bp.Duration;
import com.annimon.stream.function.Function;

public final class ToUpperMapper implements Function {
    public static final ToUpperMapper INSTANCE = new ToUpperMapper();

    @Override
    public final Object apply(final Object o) {
        final String string = (String) o;
        final Duration duration = MediaButtonReceiver.defaultDelay;
        // A null element throws NullPointerException when it is cast and uppercased.
        return string.toUpperCase(Locale.ENGLISH);
    }
}
