package app.favorites3;

import android.content.ContentValues;

import util.function.o_2;

/**
 * Sizes the ContentValues[] that a stream collects into.
 */
public final class ContentValuesArrayFactory implements o_2<ContentValues[]> {
    public static final ContentValuesArrayFactory INSTANCE = new ContentValuesArrayFactory();

    @Override
    public final ContentValues[] a(int n) {
        return new ContentValues[n];
    }
}
