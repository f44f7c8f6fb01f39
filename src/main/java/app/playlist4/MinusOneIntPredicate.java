/*
 * Accepts exactly the int value -1 and rejects every other value. A single shared stateless
 * instance is enough.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class MinusOneIntPredicate implements IntPredicate {

    public static final MinusOneIntPredicate INSTANCE = new MinusOneIntPredicate();

    @Override
    public final boolean test(int value) {
        return value == -1;
    }
}
