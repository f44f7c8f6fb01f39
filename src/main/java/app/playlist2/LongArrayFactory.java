/*
 * Shared stateless generator that returns a new Long array of the requested length, with every
 * slot null.
 */
package app.playlist2;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction {

    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    @Override
    public final Object apply(int size) {
        return new Long[size];
    }
}
