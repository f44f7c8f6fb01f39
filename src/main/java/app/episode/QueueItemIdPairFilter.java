package app.episode;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Tests the QueueItem held in field b of each element against queueId.
 */
public final class QueueItemIdPairFilter implements w1.a0_2 {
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
        // Field b must hold a QueueItem, otherwise ClassCastException is thrown.
        return ((MediaSessionCompat.QueueItem) ((v1.k_2) o).b).getQueueId() == queueId;
    }
}
