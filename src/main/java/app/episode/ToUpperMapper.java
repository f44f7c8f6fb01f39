package app.episode;

import com.dalrato.wfmu.service.media.session.MediaButtonReceiver;

import java.util.Locale;

import jf.b_2;

/**
 * Locale.ENGLISH keeps the result independent of the device locale, e.g. Turkish "i".
 */
public final class ToUpperMapper implements w1.i_2 {
    public static final ToUpperMapper INSTANCE = new ToUpperMapper();

    @Override
    public final Object apply(final Object o) {
        final String string = (String) o;
        final b_2 duration = MediaButtonReceiver.defaultDelay;
        return string.toUpperCase(Locale.ENGLISH);
    }
}
