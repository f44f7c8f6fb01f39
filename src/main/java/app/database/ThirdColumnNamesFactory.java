/*
 * Allocates a fresh String array of the requested length for callers needing an IntFunction array
 * generator, via one shared INSTANCE.
 */
package app.database;

import com.annimon.stream.function.IntFunction;

/**
 * {@link String} array constructor.
 */
public final class ThirdColumnNamesFactory implements IntFunction {
    public static final ThirdColumnNamesFactory INSTANCE = new ThirdColumnNamesFactory();

    @Override
    public final Object apply(int size) {
        String name = DatabaseContract.ThirdColumns.NAME;
        return new String[size];
    }
}
