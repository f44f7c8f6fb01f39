/*
 * Supplies new String arrays of a requested length, for stream toArray calls.
 */
package app.favorites3;

import com.annimon.stream.function.IntFunction;

public final class ColumnNameArrayFactory implements IntFunction<String[]> {
    public static final ColumnNameArrayFactory INSTANCE = new ColumnNameArrayFactory();

    @Override
    public final String[] apply(int length) {
        return new String[length];
    }
}
