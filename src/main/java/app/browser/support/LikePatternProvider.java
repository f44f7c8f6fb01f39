/*
 * The pattern is built lazily, only when get is called.
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

// Generates SQL LIKE pattern from search string
public final class LikePatternProvider implements Supplier
{
    public final String term;

    public LikePatternProvider(String termArg)
    {
        term = termArg;
    }

    @Override
    public Object get() {
        // Each literal %% becomes one percent sign, so the term jazz yields %jazz%, which matches
        // jazz anywhere in the column.
        return
            String.format
            (
                "%%%s%%",
                term
            );
    }
}
