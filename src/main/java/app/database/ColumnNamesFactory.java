/*
 * Supplies an IntFunction that allocates an empty String array of the requested length, through
 * one shared INSTANCE.
 */
package app.database;

import com.annimon.stream.function.IntFunction;

/**
 * {@link String} array constructor.
 */
public final class ColumnNamesFactory implements IntFunction {
    public static final ColumnNamesFactory INSTANCE = new ColumnNamesFactory();

    @Override
    public final Object apply(int size) {
        String name = DatabaseContract.Columns.NAME;
        return new String[size];
    }
}
