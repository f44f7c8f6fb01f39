/*
 * Shared constructor of String arrays with null elements of the requested length, passed to stream
 * toArray calls.
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory4 implements IntFunction<String[]> {

    public static final StringArrayFactory4 INSTANCE = new StringArrayFactory4();

    @Override
    public String[] apply(int size) {
        return new String[size];
    }
}
