package app.favorites;

import app.feed2.ScheduleLoader;
import androidx.collection.ArrayMap;
import com.annimon.stream.function.IntFunction;

public final class ArrayKeyAccessor implements IntFunction {
    public final ArrayMap table;

    public ArrayKeyAccessor(ArrayMap table) {
        super();
        this.table = table;
    }

    /**
     * Entry n's key sits at slot 2n, so entry 3 reads slot 6 and its value is at slot 7.
     */
    @Override
    public ScheduleLoader.Show apply(int index) {
        // Keys sit at the even slots of the map's backing array.
        return (ScheduleLoader.Show) table.keyAt(index);
    }
}
