/*
 * Stream mapping function that passes its String argument between "(" and ")" to
 * ArrayUtils.concat; INSTANCE is the shared stateless instance.
 */
package app.util2;

import androidx.collection.ArrayMap;
import com.annimon.stream.function.Function;
import util.ArrayUtils;

public final class ParenthesizedString implements Function {
    public static final ParenthesizedString INSTANCE = new ParenthesizedString();

    @Override
    public final Object apply(Object t) {
        // A non-String argument fails this cast with ClassCastException.
        final String string = (String) t;
        // Reading the field makes sure CursorUtils is initialized.
        final ArrayMap<String, Integer> sortDirections = CursorUtils.SORT_DIRECTIONS;
        return ArrayUtils.concat("(", string, ")");
    }
}
