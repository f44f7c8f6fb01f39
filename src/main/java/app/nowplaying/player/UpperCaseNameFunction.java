package app.nowplaying.player;

import java.util.Locale;

import util.function.i_2;

public final class UpperCaseNameFunction implements i_2 {

    public static final UpperCaseNameFunction INSTANCE = new UpperCaseNameFunction();

    @Override
    public final Object apply(Object t) {
        // A fixed English locale keeps results independent of the device locale, e.g. the Turkish
        // dotted i.
        return ((String) t).toUpperCase(Locale.ENGLISH);
    }
}
