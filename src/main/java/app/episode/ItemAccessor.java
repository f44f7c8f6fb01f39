package app.episode;

import app.model.ItemArray;
import com.annimon.stream.function.IntFunction;

/**
 * Index access into items.values. An out-of-range index throws ArrayIndexOutOfBoundsException.
 */
public final class ItemAccessor implements IntFunction {
    public final ItemArray items;

    /**
     * Constructor
     *
     * @param items Items
     */
    public ItemAccessor(ItemArray items) {
        this.items = items;
    }

    @Override
    public final Object apply(int index) {
        return items.values[index];
    }
}
