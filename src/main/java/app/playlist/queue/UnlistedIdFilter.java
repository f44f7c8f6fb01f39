/*
 * Predicate over (index, QueueItemSource) pairs that accepts items whose stored entry id is not in
 * the given id set. The id is read under the item's lock, and an item with no stored id reads as
 * -1.
 */
package app.playlist.queue;


import java.util.Set;

import com.annimon.stream.IntPair;

import com.annimon.stream.function.Predicate;

public final class UnlistedIdFilter implements Predicate {
    public final Set ids;

    @Override
    public final boolean test(Object obj0) {
        Set set1 = ids;
        QueueItemSource item = (QueueItemSource) ((IntPair) obj0).getSecond();
        Long l0;
        synchronized (item) {
            l0 = item.extras.getLong(PlaylistQueue.ITEM_ID_COLUMN, -1L);
        }
        // The id is boxed to Long for the lookup, matching the Long ids collected by
        // QueueMessageCallback.
        return !set1.contains(l0.longValue());
    }

    public UnlistedIdFilter(Set set) {
        this.ids = set;
    }
}
