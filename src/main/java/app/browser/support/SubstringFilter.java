/*
 * A predicate that keeps strings containing the stored text, ignoring case by lowercasing both
 * sides in the default locale.
 */
package app.browser.support;

import com.annimon.stream.function.Predicate;

public final class SubstringFilter implements Predicate
{
    public final String filter;

    public SubstringFilter(String title)
    {
        filter = title;
    }

    @Override
    public boolean test(Object o)
    {
        final String s = (String) o;
        return s.toLowerCase().contains(filter.toLowerCase());
    }
}
