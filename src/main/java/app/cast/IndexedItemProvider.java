/*
 * Looks up a queue entry by position: the position goes through the cache's index list to a slot
 * in its item store. It returns null when the position is out of range or the slot has no entry
 * yet. A missing slot is added once to the cache's request history before cache.update() is
 * called, and the current call still returns null. It must run on the main thread.
 */
package app.cast;

import app.common.CastUtils;
import app.media.QueueEntry;
import app.remote.QueueCache;

import com.annimon.stream.function.IntFunction;

public final class IndexedItemProvider implements IntFunction<QueueEntry> {

    public final QueueCache cache;

    public IndexedItemProvider(QueueCache cache) {
        this.cache = cache;
    }

    @Override
    public QueueEntry apply(int index) {
        QueueCache cache = this.cache;
        CastUtils.checkMainThread("Must be called from the main thread.");
        QueueEntry result = null;
        if(index >= 0 && index < cache.indices.size()) {
            int arrayIndex = cache.indices.get(index);
            QueueEntry item = cache.items.get(arrayIndex);
            // The history check stops a slot that was already recorded from being added and
            // updated again on every later lookup.
            if(item == null && !cache.history.contains(arrayIndex)) {
                // Request the missing item, dropping the oldest requests beyond the limit
                while(cache.history.size() >= cache.maxHistory) {
                    cache.history.removeFirst();
                }
                // With maxHistory 3 and history [4,5,6], a missing slot 9 drops 4 and leaves
                // [5,6,9].
                cache.history.add(arrayIndex);
                cache.update();
            }
            result = item;
        }
        return result;
    }
}
