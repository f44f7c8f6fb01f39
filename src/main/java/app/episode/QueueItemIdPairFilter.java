/*
 * Predicate over index/item pairs that is true when the pair's queue item has the stored queue id.
 * The index stays available to the caller after a match.
 */
package app.episode;

import android.support.v4.media.session.MediaSessionCompat;
import com.annimon.stream.IntPair;
import com.annimon.stream.function.Predicate;

public final class QueueItemIdPairFilter implements Predicate {
    public final long queueId;

    /**
     * Constructor
     *
     * @param queueId Queue ID
     */
    public QueueItemIdPairFilter(long queueId) {
        this.queueId = queueId;
    }

    @Override
    public final boolean test(final Object o) {
        // Only the pair's second element, the QueueItem, is tested, and its first element, the
        // index, is ignored.
        return ((MediaSessionCompat.QueueItem) ((IntPair) o).getSecond()).getQueueId() == queueId;
    }
}
