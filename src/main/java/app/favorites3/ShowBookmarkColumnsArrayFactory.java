package app.favorites3;

import data.provider.ShowBookmarkColumns;

import util.function.o_2;

/**
 * Sizes the typed array that stream results collect into.
 */
public final class ShowBookmarkColumnsArrayFactory implements o_2<ShowBookmarkColumns[]> {
    public static final ShowBookmarkColumnsArrayFactory INSTANCE = new ShowBookmarkColumnsArrayFactory();

    @Override
    public final ShowBookmarkColumns[] a(int n) {
        return new ShowBookmarkColumns[n];
    }
}
