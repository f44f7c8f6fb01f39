/*
 * Upper-cases a String with Locale.ENGLISH, so the result does not depend on the device's default
 * locale, such as Turkish rules for a dotted i.
 */
package app.playlist.queue;

import java.util.Locale;

import com.annimon.stream.function.Function;

public final class UpperCaseFunction implements Function {
    public static final UpperCaseFunction INSTANCE = new UpperCaseFunction();

    @Override
    public final Object apply(Object obj0) {
        String str1 = (String) obj0;
        String str2 = PlaylistQueue.ITEM_ID_COLUMN;
        return str1.toUpperCase(Locale.ENGLISH);
    }
}
