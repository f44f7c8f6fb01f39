package app.archive.segments;

import android.net.Uri;

import util.function.o_2;

/**
 * Array of exactly the requested length; a negative size throws.
 */
public final class UriArrayFactory2 implements o_2<Uri[]> {

    public static final UriArrayFactory2 INSTANCE = new UriArrayFactory2();

    @Override
    public Uri[] a(int size) {
        return new Uri[size];
    }
}
