/*
 * Shared constructor of Uri arrays of the requested length, for collecting URIs from a stream.
 */
package app.archive.segments;

import android.net.Uri;

import com.annimon.stream.function.IntFunction;

public final class UriArrayFactory2 implements IntFunction<Uri[]> {

    public static final UriArrayFactory2 INSTANCE = new UriArrayFactory2();

    @Override
    public Uri[] apply(int size) {
        return new Uri[size];
    }
}
