/*
 * Maps any column name to -1, the code copyCursorRow reads as "use the cursor's own type", when it
 * builds its default mapping.
 */
package app.util2;

import com.annimon.stream.function.Function;

public final class MissingValueFunction implements Function {

    public static final MissingValueFunction INSTANCE = new MissingValueFunction();

    @Override
    public final Object apply(Object columnName) {
        return -1;
    }

}
