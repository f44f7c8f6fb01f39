package app.browser.support;

import util.function.b0_2;

/**
 * Supplies the term wrapped in percent signs: "rock" gives "%rock%".
 */
public final class LikePatternSupplier2 implements b0_2 {

    public final String term;

    @Override
    public final Object get() { return String.format("%%%s%%", term); }

    public LikePatternSupplier2(String term) { this.term = term; }
}
