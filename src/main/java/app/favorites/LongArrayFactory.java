/*
 * Allocates a Long array of the requested length, the generator a stream's toArray takes; a
 * negative length throws.
 */
package app.favorites;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction {
    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    public LongArrayFactory() {
        super();
    }

    @Override
    public Long[] apply(int length) {
        return new Long[length];
    }
}
