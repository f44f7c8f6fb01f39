/*
 * Maps any input to -1, which copyCursorRow reads as "use the cursor's own column type".
 */
package app.util2;

import com.annimon.stream.function.Function;

public final class DefaultIndexFunction implements Function {

    public static final DefaultIndexFunction INSTANCE = new DefaultIndexFunction();

    @Override
    public final Object apply(final Object columnName) {
        return -1;
    }

}
