/*
 * Array generator that gives a stream's toArray a new String array of exactly the requested size.
 */
package app.nowplaying.info;

import com.annimon.stream.function.IntFunction;

public final class TextArrayFactory implements IntFunction {

    public static final TextArrayFactory INSTANCE = new TextArrayFactory();

    @Override
    public final Object apply(int size) {
        return new String[size];
    }
}
