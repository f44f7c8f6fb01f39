package app.database;

import util.function.o_2;

/**
 * {@link String} array constructor.
 */
public final class ThirdColumnNamesFactory implements o_2 {
    public static final ThirdColumnNamesFactory INSTANCE = new ThirdColumnNamesFactory();

    /**
     * Creates a String[] sized as requested, so collected results keep the String type.
     */
    @Override
    public final Object a(int size) {
        String name = DatabaseContract.ThirdColumns.NAME;
        return new String[size];
    }
}
