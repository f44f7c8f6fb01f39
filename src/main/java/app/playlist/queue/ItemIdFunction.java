/*
 * Maps an IntPair to its first int, which for pairs made by Stream.indexed() is the element's
 * position in the stream.
 */
package app.playlist.queue;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.ToIntFunction;

public final class ItemIdFunction implements ToIntFunction {
    public static final ItemIdFunction INSTANCE = new ItemIdFunction();

    @Override
    public final int applyAsInt(Object obj0) {
        return ((IntPair) obj0).getFirst();
    }
}
