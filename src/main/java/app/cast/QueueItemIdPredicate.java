/*
 * Stream filter that keeps media session queue items whose queue id equals the stored id.
 */
package app.cast;

import android.support.v4.media.session.MediaSessionCompat;

import com.annimon.stream.function.Predicate;

public final class QueueItemIdPredicate implements Predicate<MediaSessionCompat.QueueItem> {

    public final long id;

    public QueueItemIdPredicate(long id) {
        this.id = id;
    }

    @Override
    public boolean test(MediaSessionCompat.QueueItem item) {
        return id == item.getQueueId();
    }
}
