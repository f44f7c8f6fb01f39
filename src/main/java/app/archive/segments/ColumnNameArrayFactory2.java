package app.archive.segments;

import util.function.o_2;

public final class ColumnNameArrayFactory2 implements o_2<String[]> {
    public static final ColumnNameArrayFactory2 INSTANCE = new ColumnNameArrayFactory2();

    @Override
    public String[] a(int size) {
        // Returns a new String array sized exactly as requested.
        return new String[size];
    }
}
