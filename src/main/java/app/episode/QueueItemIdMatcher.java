/*
 * Predicate over media-session queue items that keeps the item whose queue id equals the id
 * captured at construction, for example the item a skip-to request targets.
 */
package app.episode;

import android.support.v4.media.session.MediaSessionCompat;
import com.annimon.stream.function.Predicate;

public final class QueueItemIdMatcher implements Predicate {

    public final long queueId;

    /**
     * Constructor
     *
     * @param queueId Queue ID
     */
    public QueueItemIdMatcher(long queueId) {
        this.queueId = queueId;
    }

    @Override
    public final boolean test(final Object o) {
        // The comparison is exact, and a null element throws NullPointerException.
        return ((MediaSessionCompat.QueueItem) o).getQueueId() == queueId;
    }
}
