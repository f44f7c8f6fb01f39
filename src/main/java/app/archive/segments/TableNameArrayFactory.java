/*
 * Allocates a String array of the requested length for stream toArray calls; its elements start as
 * null.
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class TableNameArrayFactory implements IntFunction<String[]> {

    public static final TableNameArrayFactory INSTANCE = new TableNameArrayFactory();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
