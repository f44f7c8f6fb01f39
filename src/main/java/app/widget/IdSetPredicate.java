package app.widget;

import java.util.Set;

import util.function.q_2;

public final class IdSetPredicate implements q_2 {
    public final Set<Integer> ids;

    public IdSetPredicate(Set<Integer> ids) {
        this.ids = ids;
    }

    @Override
    public boolean a(int id) {
        // The set is held by reference, so later changes to it change this result.
        return ids.contains(id);
    }
}
