/*
 * Matches the archive show row whose showId equals the key, ignoring the index; other item types
 * and a null key never match.
 */
package app.archive;

import eu.davidea.flexibleadapter.items.IFlexible;

import com.annimon.stream.function.IndexedPredicate;

public final class ItemKeyMatcher implements IndexedPredicate<IFlexible> {
    public final String key;

    public ItemKeyMatcher(String key) {
        this.key = key;
    }

    @Override
    public boolean test(int i, IFlexible item) {
        String key = this.key;
        if (item instanceof ArchiveShowItem) {
            return ((ArchiveShowItem) item).show.showId.equals(key);
        }
        return false;
    }
}
