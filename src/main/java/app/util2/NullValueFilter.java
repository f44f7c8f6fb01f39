/*
 * Predicate shared through INSTANCE whose test returns true only for a null item.
 */
package app.util2;

import com.annimon.stream.function.Predicate;

public final class NullValueFilter implements Predicate {
    public static final NullValueFilter INSTANCE = new NullValueFilter();

    @Override
    public final boolean test(final Object item) {
        return item == null;
    }
}
