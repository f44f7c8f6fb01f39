/*
 * Wraps the stored text in percent signs, so "jazz" becomes "%jazz%", a substring pattern for SQL
 * LIKE.
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

public final class LikePatternSupplier implements Supplier
{
    public final String pattern;

    public LikePatternSupplier(String pattern)
    {
        this.pattern = pattern;
    }

    @Override
    public Object get()
    {
        return String.format("%%%s%%", pattern);
    }
}
