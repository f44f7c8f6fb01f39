package app.archive.segments;

import util.function.o_2;

/**
 * Returns a fresh String array of the given length each call.
 */
public final class StringArrayFactory4 implements o_2<String[]> {

    public static final StringArrayFactory4 INSTANCE = new StringArrayFactory4();

    @Override
    public String[] a(int size) {
        return new String[size];
    }
}
