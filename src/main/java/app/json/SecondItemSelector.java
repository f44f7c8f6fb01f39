package app.json;

import qe.w_2;

import util.function.BinaryOperator;

/**
 * Always returns the second argument and discards the first.
 */
public final class SecondItemSelector implements BinaryOperator<w_2> {
    public static final SecondItemSelector INSTANCE = new SecondItemSelector();

    @Override
    public w_2 apply(w_2 l, w_2 l2) {
        return l2;
    }
}
