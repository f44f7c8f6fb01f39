package app.favorites3;

import util.function.o_2;

/**
 * Sizes the String[] that column names collect into.
 */
public final class ColumnNameArrayFactory implements o_2<String[]> {
    public static final ColumnNameArrayFactory INSTANCE = new ColumnNameArrayFactory();

    @Override
    public final String[] a(int length) {
        return new String[length];
    }
}
