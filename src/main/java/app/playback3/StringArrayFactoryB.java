/*
 * Serves as a stateless array generator that returns an empty String array sized by its argument.
 */
package app.playback3;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactoryB implements IntFunction {
    public static final StringArrayFactoryB INSTANCE = new StringArrayFactoryB();

    @Override
    public final Object apply(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
