/*
 * Passes elements whose runtime class is the given type or a subtype of it; the position is
 * ignored.
 */
package app.carousel;

import com.annimon.stream.function.IndexedPredicate;

public final class ClassFilter implements IndexedPredicate {
    public final Class type;

    public ClassFilter(final Class type) {this.type = type;}

    @Override
    public final boolean test(final int position, final Object param) {
        return type.isAssignableFrom(param.getClass());
    }
}
