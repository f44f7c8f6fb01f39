/*
 * Turns an index into the matching element of a long array, so an id array can be read as an
 * indexed sequence of longs.
 */
package app.media.queue;

import com.annimon.stream.function.IntToLongFunction;

public final class LongArrayReader implements IntToLongFunction {

    public final long[] ids;

    public LongArrayReader(long[] ids) {
        this.ids = ids;
    }

    @Override
    public long applyAsLong(int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        return this.ids[index];
    }
}
