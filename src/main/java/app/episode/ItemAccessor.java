package app.episode;

import app.model.ItemArray;

/**
 * Index access into items.values. An out-of-range index throws ArrayIndexOutOfBoundsException.
 */
public final class ItemAccessor implements w1.o_2 {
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
    public final Object a(int index) {
        return items.values[index];
    }
}
