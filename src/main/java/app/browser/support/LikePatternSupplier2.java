/*
 * Supplies term wrapped in percent signs, so "jazz" becomes "%jazz%", a SQL LIKE pattern.
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

public final class LikePatternSupplier2 implements Supplier {

    public final String term;

    @Override
    public final Object get() { return String.format("%%%s%%", term); }

    public LikePatternSupplier2(String term) { this.term = term; }
}
