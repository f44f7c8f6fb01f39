package app.util2;

import util.function.a0_2;

/**
 * True only for null, so every non-null item fails the test.
 */
public final class NullValueFilter implements a0_2 {
    public static final NullValueFilter INSTANCE = new NullValueFilter();

    @Override
    public final boolean test(final Object item) {
        return item == null;
    }
}
