/*
 * Allocates a Long array of the requested length with every slot null, as the generator for typed
 * stream toArray calls.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction<Long[]> {

    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    @Override
    public final Long[] apply(int length) {
        return new Long[length];
    }
}
