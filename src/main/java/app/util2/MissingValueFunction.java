package app.util2;

import util.function.i_2;

public final class MissingValueFunction implements i_2 {

    public static final MissingValueFunction INSTANCE = new MissingValueFunction();

    /**
     * Every column maps to -1, so copyCursorRow uses the cursor's own column type.
     */
    @Override
    public final Object apply(Object columnName) {
        return -1;
    }

}
