/*
 * Array generator for stream toArray calls. It returns a new String array of the requested length.
 */
package app.nowplaying.info;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final Object apply(int size) {
        return new String[size];
    }
}
