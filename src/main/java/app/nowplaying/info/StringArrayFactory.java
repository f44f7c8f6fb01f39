package app.nowplaying.info;

import util.function.o_2;

public final class StringArrayFactory implements o_2 {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object a(int size) {
        // Returns a new String array of exactly this length; a negative size throws.
        return new String[size];
    }
}
