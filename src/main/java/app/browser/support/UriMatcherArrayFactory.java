/*
 * An array factory that returns a String array of the requested length, so a stream's toArray
 * result can be used as a String[]; one shared instance serves all callers.
 */
package app.browser.support;

import android.content.UriMatcher;
import com.annimon.stream.function.IntFunction;

public final class UriMatcherArrayFactory implements IntFunction
{
    public static final UriMatcherArrayFactory INSTANCE = new UriMatcherArrayFactory();

    @Override
    public Object apply(int value)
    {
        final UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;
        return new String[value];
    }
}
