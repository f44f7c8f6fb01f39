/*
 * One shared IntFunction that allocates a String array of exactly the given length, every element
 * null.
 */
package app.playback3;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryC implements IntFunction {
    public static final StringArrayFactoryC INSTANCE = new StringArrayFactoryC();

    @Override
    public final Object apply(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
