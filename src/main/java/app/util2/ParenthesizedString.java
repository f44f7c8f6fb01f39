package app.util2;

import util.function.i_2;

/**
 * Builds a string from "(", the input and ")".
 */
public final class ParenthesizedString implements i_2 {
    public static final ParenthesizedString INSTANCE = new ParenthesizedString();

    @Override
    public final Object apply(Object t) {
        // Any input that is not a String throws ClassCastException.
        final String string = (String) t;
        // Reading the field makes sure CursorUtils is initialized.
        final t.h_2<String, Integer> sortDirections = CursorUtils.SORT_DIRECTIONS;
        return u1.a.k("(", string, ")");
    }
}
