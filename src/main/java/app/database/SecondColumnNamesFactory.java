package app.database;

import util.function.o_2;

/**
 * {@link String} array constructor.
 */
public final class SecondColumnNamesFactory implements o_2 {
    public static final SecondColumnNamesFactory INSTANCE = new SecondColumnNamesFactory();

    /**
     * Returns a new String[] of the given size. A size of 0 gives an empty array.
     */
    @Override
    public final Object a(int size) {
        String name = DatabaseContract.SecondColumns.NAME;
        return new String[size];
    }
}
