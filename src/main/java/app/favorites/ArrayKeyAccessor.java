package app.favorites;

import app.feed2.ScheduleLoader;
import t.h_2;
import util.function.o_2;

public final class ArrayKeyAccessor implements o_2 {
    public final h_2 table;

    public ArrayKeyAccessor(h_2 table) {
        super();
        this.table = table;
    }

    /**
     * Entry n's key sits at slot 2n, so entry 3 reads slot 6 and its value is at slot 7.
     */
    @Override
    public ScheduleLoader.Show a(int index) {
        // Keys sit at the even slots of the map's backing array.
        return (ScheduleLoader.Show) table.c[index << 1];
    }
}
