/*
 * Creates a String array of the given size for toArray on a stream of strings; a negative size
 * throws NegativeArraySizeException.
 */
package app.browser.support;

import android.content.UriMatcher;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory3 implements IntFunction
{
    public static final StringArrayFactory3 INSTANCE = new StringArrayFactory3();

    public StringArrayFactory3() {
        super();
    }

    @Override
    public Object apply(final int size) {
        final UriMatcher matcher = MediaTreeProvider.uriMatcher;
        return new String[size];
    }
}
