/*
 * Shared array constructor that turns a requested length into a new String array with null
 * elements, for stream toArray calls.
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class ArgumentArrayFactory3 implements IntFunction<String[]> {

    public static final ArgumentArrayFactory3 INSTANCE = new ArgumentArrayFactory3();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
