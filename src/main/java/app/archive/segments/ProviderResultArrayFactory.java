package app.archive.segments;

import android.content.ContentProviderResult;

import util.function.o_2;

public final class ProviderResultArrayFactory implements o_2<ContentProviderResult[]> {

    public static final ProviderResultArrayFactory INSTANCE = new ProviderResultArrayFactory();

    @Override
    public ContentProviderResult[] a(int size) {
        // Fresh result array of the given length; a negative size throws.
        return new ContentProviderResult[size];
    }
}
