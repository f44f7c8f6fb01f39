package app.archive.segments;

import util.function.o_2;

/**
 * Sized array for copying results; zero length is allowed.
 */
public final class SelectionStringArrayFactory implements o_2<String[]> {

    public static final SelectionStringArrayFactory INSTANCE = new SelectionStringArrayFactory();

    @Override
    public String[] a(int size) {
        return new String[size];
    }
}
