/*
 * Predicate over media-session queue items that is true when an item's queue id equals the id
 * given at construction.
 */
package app.episode;

import android.support.v4.media.session.MediaSessionCompat;
import com.annimon.stream.function.Predicate;

public final class QueueItemIdChecker implements Predicate {
    public final long queueId;

    public QueueItemIdChecker(long queueId) {
        this.queueId = queueId;
    }

    @Override
    public final boolean test(final Object o) {
        // Ids are compared as primitive longs, so each item in the queue is matched by value.
        return ((MediaSessionCompat.QueueItem) o).getQueueId() == queueId;
    }
}
