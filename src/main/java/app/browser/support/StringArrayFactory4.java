/*
 * Supplies a `String[]` of the requested size through one shared stateless instance, usable
 * wherever an `IntFunction` array generator is expected.
 */
package app.browser.support;

import android.content.UriMatcher;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory4 implements IntFunction {

    public static final StringArrayFactory4 instance = new StringArrayFactory4();

    @Override
    public final Object apply(int size) {
        // Reads the provider's matcher; the value is unused
        UriMatcher uriMatcher = MediaTreeProvider.uriMatcher;
        return new String[size];
    }
}
