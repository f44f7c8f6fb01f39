/*
 * Keeps pairs whose second value is zero; a null second fails on unboxing.
 */
package app.dialog2;

import android.util.Pair;

import com.annimon.stream.function.Predicate;

public final class ZeroCountFilter implements Predicate {
    public static final ZeroCountFilter INSTANCE = new ZeroCountFilter();

    @Override
    public final boolean test(Object o) {
        return ((Pair<?, Integer>) o).second == 0;
    }
}
