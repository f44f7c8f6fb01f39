package app.episode;

import android.support.v4.media.session.MediaSessionCompat;

/**
 * Accepts a QueueItem whose queue id equals queueId.
 */
public final class QueueItemIdChecker implements w1.a0_2 {
    public final long queueId;

    public QueueItemIdChecker(long queueId) {
        this.queueId = queueId;
    }

    @Override
    public final boolean test(final Object o) {
        // A non-QueueItem element throws ClassCastException.
        return ((MediaSessionCompat.QueueItem) o).getQueueId() == queueId;
    }
}
