package app.browser.support;

import android.content.UriMatcher;

import util.function.o_2;

public final class StringArrayFactory4 implements o_2 {

    public static final StringArrayFactory4 instance = new StringArrayFactory4();

    @Override
    public final Object a(int size) {
        // Reads the provider's matcher; the value is unused
        UriMatcher uriMatcher = UriProvider.uriMatcher;
        // Each call builds a new array of the given length, all null.
        return new String[size];
    }
}
