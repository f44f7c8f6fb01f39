/*
 * Indexed predicate that accepts a boxed Long equal in value to the stored id.
 */
package app.media.queue;

import com.annimon.stream.function.IndexedPredicate;

public final class LongIdFilter implements IndexedPredicate {

    public final Long id;

    public LongIdFilter(Long id) {
        this.id = id;
    }

    @Override
    public boolean test(int index, Object object) {
        // Values are compared after unboxing, so two distinct Long objects with the same value
        // match; the index is not used.
        return ((Long) object).longValue() == this.id.longValue();
    }
}
