package app.detail;

import util.function.o_2;

public final class ArrayFactory
        implements o_2 {

    public static final ArrayFactory INSTANCE = new ArrayFactory();

    @Override
    public final Object a(final int size_) {
        return new ScrobbleGrouper.Group[size_];
    }
}
