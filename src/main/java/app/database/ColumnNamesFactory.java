package app.database;

import util.function.o_2;

/**
 * {@link String} array constructor.
 */
public final class ColumnNamesFactory implements o_2 {
    public static final ColumnNamesFactory INSTANCE = new ColumnNamesFactory();

    /**
     * Returns a new String[] of the requested length, with every entry null.
     */
    @Override
    public final Object a(int size) {
        String name = DatabaseContract.Columns.NAME;
        return new String[size];
    }
}
