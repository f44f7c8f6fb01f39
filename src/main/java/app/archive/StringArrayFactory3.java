package app.archive;

import util.function.o_2;

public final class StringArrayFactory3 implements o_2<String[]> {
    public static final o_2<String[]> instance = new StringArrayFactory3();

    @Override
    public String[] a(int value) {
        // The array has the requested length and all entries start null.
        return new String[value];
    }
}
