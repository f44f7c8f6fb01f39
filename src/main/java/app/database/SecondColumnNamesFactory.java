/*
 * Provides a shared IntFunction that returns a new String array of the given size; a negative size
 * throws NegativeArraySizeException.
 */
package app.database;

import com.annimon.stream.function.IntFunction;

/**
 * {@link String} array constructor.
 */
public final class SecondColumnNamesFactory implements IntFunction {
    public static final SecondColumnNamesFactory INSTANCE = new SecondColumnNamesFactory();

    @Override
    public final Object apply(int size) {
        String name = DatabaseContract.SecondColumns.NAME;
        return new String[size];
    }
}
