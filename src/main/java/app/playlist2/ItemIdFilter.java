/*
 * Indexed predicate that matches the playlist item carrying a given id, ignoring the index.
 * Headers and other non-playlist items never match; findPosition uses it.
 */
package app.playlist2;

import com.annimon.stream.function.IndexedPredicate;
import eu.davidea.flexibleadapter.items.IFlexible;

public final class ItemIdFilter implements IndexedPredicate {

    public final long itemId;

    public ItemIdFilter(long itemId) {
        this.itemId = itemId;
    }

    @Override
    public final boolean test(int index, Object o) {
        long itemId = this.itemId;
        IFlexible item = (IFlexible) o;
        return item instanceof PlaylistItem &&
                ((PlaylistItem) item).getId() == itemId;
    }
}
