/*
 * Stream mapping function that returns its argument unchanged after casting it to String, so
 * non-String input fails with ClassCastException; INSTANCE is the shared stateless instance.
 */
package app.util2;

import androidx.collection.ArrayMap;
import com.annimon.stream.function.Function;

public final class StringIdentity implements Function {
    public static final StringIdentity INSTANCE = new StringIdentity();

    @Override
    public final Object apply(Object value) {
        final String string = (String) value;
        // Reading the field makes sure CursorUtils is initialized.
        final ArrayMap<String, Integer> sortDirections = CursorUtils.SORT_DIRECTIONS;
        return string;
    }
}
