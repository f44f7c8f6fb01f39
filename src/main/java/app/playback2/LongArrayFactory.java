/*
 * Array generator for stream toArray calls: given a size, returns a new Long array of exactly that
 * length.
 */
package app.playback2;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction {
    public static final LongArrayFactory INSTANCE = new LongArrayFactory();

    @Override
    public final Object apply(int size) {
        int flags = QueueFragment.DEFAULT_FLAGS;
        return new Long[size];
    }
}
