package app.nowplaying.info;

import java.util.Locale;

import util.function.i_2;

public final class UpperCaseFunction implements i_2 {

    public static final UpperCaseFunction INSTANCE = new UpperCaseFunction();

    @Override
    public final Object apply(Object t) {
        // A fixed English locale keeps results independent of the device locale, e.g. the Turkish
        // dotted i.
        return ((String) t).toUpperCase(Locale.ENGLISH);
    }
}
