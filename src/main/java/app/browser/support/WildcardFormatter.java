/*
 * Supplies the stored pattern wrapped in percent signs on both sides, the form SQL LIKE uses for a
 * contains match. For example, "jazz" becomes "%jazz%".
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

public final class WildcardFormatter implements Supplier<String> {
    public final String pattern;

    public WildcardFormatter(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public String get() {
        // Each %% in the format string produces one literal percent sign.
        return String.format("%%%s%%", this.pattern);
    }
}
