package app.widget;

import app.util2.ParcelableSparseIntArray;

import util.function.a0_2;

public final class AbsentKeyPredicate implements a0_2<Integer> {
    public final ParcelableSparseIntArray keys;

    public AbsentKeyPredicate(ParcelableSparseIntArray keys) {
        this.keys = keys;
    }

    @Override
    public boolean test(Integer id) {
        // A negative indexOfKey result means the id is not stored, so the predicate passes.
        return keys.indexOfKey(id) < 0;
    }
}
