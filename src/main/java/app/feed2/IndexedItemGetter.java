package app.feed2;

/**
 * Maps an index to the locale at that position. Valid indices run from 0 to one below the list
 * size.
 */
public final class IndexedItemGetter implements w1.o_2 {
    public final h0.b_2 list;

    public IndexedItemGetter(final h0.b_2 list) {
        this.list = list;
    }

    @Override
    public final Object a(final int value) {
        return list.a.get(value);
    }
}
