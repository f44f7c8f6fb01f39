package app.actions;

import util.function.q_2;

public final class EqualsIntPredicate implements q_2 {

    public final int expected;

    /**
     * Constructor.
     *
     * @param expected expected value
     */
    public EqualsIntPredicate(int expected) {
        this.expected = expected;
    }

    /**
     * Int predicate that is true only for the value given to the constructor.
     */
    @Override
    public final boolean a(int value) {
        return expected == value;
    }

}
