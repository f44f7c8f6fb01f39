package app.spotify.search;

import java.util.Locale;

import util.function.i_2;

public final class UppercaseMapper implements i_2 {
    public static final UppercaseMapper INSTANCE = new UppercaseMapper();

    public UppercaseMapper() {
        super();
    }

    @Override
    public String apply(Object value) {
        // A fixed English locale keeps results independent of the device language, e.g. the
        // Turkish dotless i.
        return ((String) value).toUpperCase(Locale.ENGLISH);
    }
}
