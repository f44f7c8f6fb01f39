package app.actions;

import util.function.o_2;

public final class LongArrayFactory implements o_2 {

    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    /**
     * Array factory returning a boxed Long array of the requested size.
     */
    @Override
    public final Object a(int size) {
        return new Long[size];
    }

}
