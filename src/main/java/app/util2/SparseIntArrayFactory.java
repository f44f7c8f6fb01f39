package app.util2;

import util.function.o_2;

/**
 * Array constructor that creates a u0.d_2 array of the requested length; shared through INSTANCE.
 */
public final class SparseIntArrayFactory implements o_2 {
    public static final SparseIntArrayFactory INSTANCE = new SparseIntArrayFactory();

    @Override
    public final Object a(final int size) {
        return new u0.d_2[size];
    }
}
