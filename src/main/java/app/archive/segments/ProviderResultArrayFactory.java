/*
 * Shared constructor of ContentProviderResult arrays of the requested length, for collecting batch
 * results from a stream into an array.
 */
package app.archive.segments;

import android.content.ContentProviderResult;

import com.annimon.stream.function.IntFunction;

public final class ProviderResultArrayFactory implements IntFunction<ContentProviderResult[]> {

    public static final ProviderResultArrayFactory INSTANCE = new ProviderResultArrayFactory();

    @Override
    public ContentProviderResult[] apply(int size) {
        return new ContentProviderResult[size];
    }
}
