/*
 * Creates a new String array of the requested length, shared as one stateless IntFunction
 * INSTANCE.
 */
package app.playback3;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object apply(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
