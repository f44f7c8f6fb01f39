package app.util2;

import util.function.i_2;

public final class DefaultIndexFunction implements i_2 {

    public static final DefaultIndexFunction INSTANCE = new DefaultIndexFunction();

    /**
     * Always -1, which copyCursorRow reads as "use the cursor's own column type".
     */
    @Override
    public final Object apply(final Object columnName) {
        return -1;
    }

}
