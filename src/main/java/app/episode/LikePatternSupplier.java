/*
 * Supplier that returns the same %pattern% string on every call. QueryToUriMapper generates two
 * copies from it, one for each LIKE placeholder.
 */
package app.episode;

import com.annimon.stream.function.Supplier;

public final class LikePatternSupplier implements Supplier {
    public final String pattern;

    /**
     * Constructor
     *
     * @param pattern Pattern
     */
    public LikePatternSupplier(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public final Object get() {
        return String.format("%%%s%%", pattern);
    }
}
