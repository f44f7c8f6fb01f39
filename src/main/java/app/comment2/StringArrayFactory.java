/*
 * Shared IntFunction that allocates a String array of exactly the requested length.
 */
package app.comment2;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final String[] apply(int value) {
        return new String[value];
    }

}
