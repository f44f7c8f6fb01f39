/*
 * Generates String arrays of a given length, exposed as one static instance for typed toArray
 * conversions.
 */
package app.archive;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory3 implements IntFunction<String[]> {
    public static final IntFunction<String[]> instance = new StringArrayFactory3();

    @Override
    public String[] apply(int value) {
        return new String[value];
    }
}
