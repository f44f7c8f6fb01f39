package app.playlist2;

import util.function.o_2;

public final class LongArrayFactory implements o_2 {

    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    /**
     * Returns a Long array of the requested length with every slot null.
     */
    @Override
    public final Object a(int size) {
        return new Long[size];
    }
}
