/*
 * Passes only ids whose indexOfKey lookup in the shared sparse array is negative, that is, ids not
 * stored there.
 */
package app.widget;

import app.util2.ParcelableSparseIntArray;

import com.annimon.stream.function.Predicate;

public final class AbsentKeyPredicate implements Predicate<Integer> {
    public final ParcelableSparseIntArray keys;

    public AbsentKeyPredicate(ParcelableSparseIntArray keys) {
        this.keys = keys;
    }

    @Override
    public boolean test(Integer id) {
        return keys.indexOfKey(id) < 0;
    }
}
