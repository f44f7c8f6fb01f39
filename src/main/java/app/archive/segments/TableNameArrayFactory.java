package app.archive.segments;

import util.function.o_2;

public final class TableNameArrayFactory implements o_2<String[]> {

    public static final TableNameArrayFactory INSTANCE = new TableNameArrayFactory();

    @Override
    public String[] a(int size) {
        // Returns a new String array sized exactly as requested.
        return new String[size];
    }
}
