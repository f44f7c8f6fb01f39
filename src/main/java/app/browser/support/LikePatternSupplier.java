package app.browser.support;

/**
 * Wraps the pattern in percent signs for a LIKE match. Example: "rock" gives "%rock%".
 */
public final class LikePatternSupplier implements w1.b0_2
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
