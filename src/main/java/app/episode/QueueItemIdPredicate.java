/*
 * Selects the queue item whose media URI ends in the given numeric id, parsed by ContentUris from
 * the last path segment of the item's description URI.
 */
package app.episode;

import android.content.ContentUris;
import android.support.v4.media.session.MediaSessionCompat;
import com.annimon.stream.function.Predicate;

public final class QueueItemIdPredicate implements Predicate<MediaSessionCompat.QueueItem> {
   public final long mediaId;

   @Override
   public final boolean test(MediaSessionCompat.QueueItem queueItem) {
      // A last segment that is not a number makes parseId throw.
      return this.mediaId == ContentUris.parseId(queueItem.getDescription().getMediaUri());
   }

   public QueueItemIdPredicate(long mediaId) {
      this.mediaId = mediaId;
   }
}
