/*
 * Array generator for stream toArray calls: given the element count, it returns a new String array
 * of that length, every slot null until the stream writes into it.
 */
package app.browser.support;

import android.content.UriMatcher;

import com.annimon.stream.function.IntFunction;

public final class EmptyStringArrayFactory implements IntFunction
{
    public static final EmptyStringArrayFactory INSTANCE = new EmptyStringArrayFactory();

    public EmptyStringArrayFactory() {
        super();
    }

    @Override
    public Object apply(final int size) {
        final UriMatcher matcher = MediaTreeProvider.uriMatcher;
        return new String[size];
    }
}
