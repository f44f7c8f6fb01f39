/*
 * Allocates a String array of the requested length, as the generator for stream toArray calls.
 */
package app.favorites3;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final String[] apply(final int length) {
        return new String[length];
    }
}
