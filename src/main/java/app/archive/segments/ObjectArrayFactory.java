package app.archive.segments;

import util.function.o_2;

/**
 * A negative size throws NegativeArraySizeException; zero gives an empty array.
 */
public final class ObjectArrayFactory implements o_2<Object[]> {

    public static final ObjectArrayFactory INSTANCE = new ObjectArrayFactory();

    @Override
    public Object[] a(int size) {
        return new Object[size];
    }
}
