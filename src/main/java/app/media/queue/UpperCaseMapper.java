package app.media.queue;

import java.util.Locale;

public final class UpperCaseMapper implements w1.i_2 {

    public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

    @Override
    public Object apply(Object object) {
        final String string = (String) object;
        // A fixed English locale keeps results independent of the device locale, e.g. Turkish
        // dotted and dotless i.
        return string.toUpperCase(Locale.ENGLISH);
    }
}
