package app.dialog2;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.IntToLongFunction;

public final class LongSlotReader implements IntToLongFunction {

    public final ArrayMap values;

    public LongSlotReader(ArrayMap values) {
        this.values = values;
    }

    /**
     * For example, index 2 reads array slot 5, and the cast expects a Long there.
     */
    @Override
    public final long applyAsLong(int index) {
        // values sit at the odd slots of the map's backing array
        return (Long) values.valueAt(index);
    }
}
