package app.util2;

import util.function.i_2;

/**
 * Returns the input string unchanged.
 */
public final class StringIdentity implements i_2 {
    public static final StringIdentity INSTANCE = new StringIdentity();

    @Override
    public final Object apply(Object value) {
        // Any input that is not a String throws ClassCastException.
        final String string = (String) value;
        // Reading the field makes sure CursorUtils is initialized.
        final t.h_2<String, Integer> sortDirections = CursorUtils.SORT_DIRECTIONS;
        return string;
    }
}
