/*
 * Generator of ContentValues arrays of the requested size, used by toArray in the playlist dialog
 * step of FavoriteShowsMessageHandler.
 */
package app.favorites3;

import android.content.ContentValues;

import com.annimon.stream.function.IntFunction;

public final class ContentValuesArrayFactory implements IntFunction<ContentValues[]> {
    public static final ContentValuesArrayFactory INSTANCE = new ContentValuesArrayFactory();

    @Override
    public final ContentValues[] apply(int n) {
        return new ContentValues[n];
    }
}
