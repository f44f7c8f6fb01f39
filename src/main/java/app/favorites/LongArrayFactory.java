package app.favorites;

import util.function.o_2;

public final class LongArrayFactory implements o_2 {
    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    public LongArrayFactory() {
        super();
    }

    /**
     * Returns a new Long array of the requested length, with every element null.
     */
    @Override
    public Long[] a(int length) {
        return new Long[length];
    }
}
