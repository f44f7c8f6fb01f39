package app.dialog2;

import t.h_2;

import util.function.r_2;

public final class LongSlotReader implements r_2 {

    public final h_2 values;

    public LongSlotReader(h_2 values) {
        this.values = values;
    }

    /**
     * For example, index 2 reads array slot 5, and the cast expects a Long there.
     */
    @Override
    public final long a(int index) {
        // values sit at the odd slots of the map's backing array
        return (Long) values.c[(index << 1)+1];
    }
}
