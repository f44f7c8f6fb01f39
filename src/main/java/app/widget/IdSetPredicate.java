/*
 * Tests a primitive id for membership in the shared set, boxing it to Integer for the contains
 * lookup.
 */
package app.widget;

import java.util.Set;

import com.annimon.stream.function.IntPredicate;

public final class IdSetPredicate implements IntPredicate {
    public final Set<Integer> ids;

    public IdSetPredicate(Set<Integer> ids) {
        this.ids = ids;
    }

    @Override
    public boolean test(int id) {
        return ids.contains(id);
    }
}
