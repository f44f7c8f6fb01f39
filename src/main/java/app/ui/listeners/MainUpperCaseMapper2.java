package app.ui.listeners;

import java.util.Locale;

public final class MainUpperCaseMapper2 implements w1.i_2 {

    public static final MainUpperCaseMapper2 INSTANCE = new MainUpperCaseMapper2();

    public @Override Object apply(Object value) {
        // A fixed English locale keeps the result independent of the device locale; non-String
        // input throws ClassCastException.
        return ((String) value).toUpperCase(Locale.ENGLISH);
    }
}
