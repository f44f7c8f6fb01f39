/*
 * Shared String array constructor that EpisodeDeleteFunction uses to turn the generated selection
 * clauses into an array.
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class ColumnNameArrayFactory2 implements IntFunction<String[]> {
    public static final ColumnNameArrayFactory2 INSTANCE = new ColumnNameArrayFactory2();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
