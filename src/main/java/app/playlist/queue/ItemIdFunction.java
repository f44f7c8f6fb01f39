package app.playlist.queue;

import v1.k_2;

import util.function.d0_2;

/**
 * Maps an indexed pair to its index, not to any stored item id.
 */
public final class ItemIdFunction implements d0_2 {
    public static final ItemIdFunction INSTANCE = new ItemIdFunction();

    @Override
    public final int a(Object obj0) {
        return ((k_2) obj0).a_4;
    }
}
