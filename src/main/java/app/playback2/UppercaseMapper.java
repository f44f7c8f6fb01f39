/*
 * Upper-cases each string with the English locale, so the result does not depend on the device
 * language, as with the Turkish dotted i.
 */
package app.playback2;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UppercaseMapper implements Function {

    public static final UppercaseMapper INSTANCE = new UppercaseMapper();

    @Override
    public final Object apply(Object o) {
        String v = (String) o;
        String key = PlaybackListAdapter.PLAYBACK_POSITION_KEY;
        return v.toUpperCase(Locale.ENGLISH);
    }
}
