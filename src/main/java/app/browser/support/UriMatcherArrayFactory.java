package app.browser.support;

import android.content.UriMatcher;

/**
 * Returns a new String array of exactly the requested length.
 */
public final class UriMatcherArrayFactory implements w1.o_2
{
    public static final UriMatcherArrayFactory INSTANCE = new UriMatcherArrayFactory();

    @Override
    public Object a(int value)
    {
        final UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;
        return new String[value];
    }
}
