package app.nowplaying.player;

import util.function.o_2;

public final class ArrayFactory implements o_2 {

    public static final ArrayFactory INSTANCE = new ArrayFactory();

    @Override
    public final Object a(int size) {
        // Returns a new String array of exactly this length; a negative size throws.
        return new String[size];
    }
}
