package app.browser.support;

import android.content.UriMatcher;

import com.annimon.stream.function.IntFunction;

/**
 * Array generator: length n gives a new String[n] of nulls; negative lengths throw.
 */
public final class StringArrayAllocator implements IntFunction
{
    public static final StringArrayAllocator INSTANCE = new StringArrayAllocator();

    public StringArrayAllocator() {
        super();
    }

    @Override
    public Object apply(final int length) {
        final UriMatcher matcher = BrowserConfig.URI_MATCHER;
        return new String[length];
    }
}
