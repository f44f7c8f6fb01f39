/*
 * Array generator for stream toArray calls. It returns a new String array of the requested length.
 */
package app.nowplaying.player;

import com.annimon.stream.function.IntFunction;

public final class ArrayFactory implements IntFunction {

    public static final ArrayFactory INSTANCE = new ArrayFactory();

    @Override
    public final Object apply(int size) {
        return new String[size];
    }
}
