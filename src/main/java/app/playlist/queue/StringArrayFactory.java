package app.playlist.queue;

import util.function.o_2;

/**
 * Array generator used by the static initializer to turn the joined key parts into a String[].
 */
public final class StringArrayFactory implements o_2 {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object a(int i0) {
        String str1 = PlaylistQueue.ITEM_ID_COLUMN;
        return new String[i0];
    }
}
