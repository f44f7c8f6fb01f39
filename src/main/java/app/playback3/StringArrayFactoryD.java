/*
 * Allocates a String array whose length is the given size; a negative size throws
 * NegativeArraySizeException.
 */
package app.playback3;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryD implements IntFunction {
    public static final StringArrayFactoryD INSTANCE = new StringArrayFactoryD();

    @Override
    public final Object apply(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
