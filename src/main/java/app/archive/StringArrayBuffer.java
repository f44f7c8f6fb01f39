/*
 * Returns a new String array sized to the given count, shared through one static instance as an
 * array generator.
 */
package app.archive;

import com.annimon.stream.function.IntFunction;

public final class StringArrayBuffer implements IntFunction<String[]> {
    public static final IntFunction<String[]> instance = new StringArrayBuffer();

    @Override
    public String[] apply(int count) {
        return new String[count];
    }
}
