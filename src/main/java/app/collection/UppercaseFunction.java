package app.collection;

import java.util.Locale;

/**
 * Locale.ENGLISH keeps case mapping independent of the device locale, for example the Turkish
 * dotless i.
 */
public final class UppercaseFunction implements w1.i_2 {
    public static final UppercaseFunction INSTANCE = new UppercaseFunction();

    @Override
    public final Object apply(Object value) {
        String text = (String) value;
        return text.toUpperCase(Locale.ENGLISH);
    }
}
