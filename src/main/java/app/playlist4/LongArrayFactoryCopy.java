/*
 * Creates a Long[] of the given length with every slot null, serving as the array generator that a
 * typed stream toArray call needs.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactoryCopy implements IntFunction<Long[]> {

    public static final LongArrayFactoryCopy INSTANCE = new LongArrayFactoryCopy();

    @Override
    public final Long[] apply(int length) {
        return new Long[length];
    }
}
