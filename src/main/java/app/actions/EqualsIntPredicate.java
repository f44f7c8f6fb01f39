/*
 * Integer predicate that accepts exactly one value fixed at construction; new
 * EqualsIntPredicate(4) accepts 4 and rejects everything else.
 */
package app.actions;

import com.annimon.stream.function.IntPredicate;

public final class EqualsIntPredicate implements IntPredicate {

    public final int expected;

    /**
     * Constructor.
     *
     * @param expected expected value
     */
    public EqualsIntPredicate(int expected) {
        this.expected = expected;
    }

    @Override
    public final boolean test(int value) {
        return expected == value;
    }

}
