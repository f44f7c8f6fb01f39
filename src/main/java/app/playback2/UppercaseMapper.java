package app.playback2;

import java.util.Locale;

/**
 * Locale.ENGLISH keeps the result the same whatever the device locale is.
 */
public final class UppercaseMapper implements w1.i_2 {

    public static final UppercaseMapper INSTANCE = new UppercaseMapper();

    @Override
    public final Object apply(Object o) {
        String v = (String) o;
        String key = PlaybackListAdapter.PLAYBACK_POSITION_KEY;
        return v.toUpperCase(Locale.ENGLISH);
    }
}
