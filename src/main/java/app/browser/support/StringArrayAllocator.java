/*
 * Array generator for stream toArray: returns a new String array of exactly the requested length,
 * every slot null until the stream fills it.
 */
package app.browser.support;

import android.content.UriMatcher;

import com.annimon.stream.function.IntFunction;

public final class StringArrayAllocator implements IntFunction
{
    public static final StringArrayAllocator INSTANCE = new StringArrayAllocator();

    public StringArrayAllocator() {
        super();
    }

    @Override
    public Object apply(final int length) {
        final UriMatcher matcher = MediaTreeProvider.uriMatcher;
        return new String[length];
    }
}
