/*
 * Creates ShowBookmarkColumns arrays of size n, letting streams of column enums be collected into
 * a typed array by toArray.
 */
package app.favorites3;

import data.provider.ShowBookmarkColumns;

import com.annimon.stream.function.IntFunction;

public final class ShowBookmarkColumnsArrayFactory implements IntFunction<ShowBookmarkColumns[]> {
    public static final ShowBookmarkColumnsArrayFactory INSTANCE = new ShowBookmarkColumnsArrayFactory();

    @Override
    public final ShowBookmarkColumns[] apply(int n) {
        return new ShowBookmarkColumns[n];
    }
}
