/*
 * Predicate that accepts a queue item when any segment bundle in its description's extras has the
 * stored segment id, so a segment can be traced back to its queue item.
 */
package app.media.queue;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import app.episode.MediaSessionCallback;

import java.util.Iterator;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Predicate;

public final class QueueIdFilter implements Predicate {

    public final long id;

    public QueueIdFilter(long id) {
        this.id = id;
    }

    @Override
    public boolean test(Object object) {
        final long id = this.id;
        final MediaSessionCompat.QueueItem item = (MediaSessionCompat.QueueItem) object;
        // True when any segment of the item carries this id.
        final Iterator segments = Stream.of(item.getDescription().getExtras().getParcelableArrayList(MediaSessionCallback.SEGMENTS)).iterator();
        while (segments.hasNext()) {
            // A segment bundle without an id reads as 0, so an id of 0 also matches such segments.
            if (((Bundle) segments.next()).getLong(MediaSessionCallback.SEGMENTS_VALUE_ID) == id) {
                return true;
            }
        }
        return false;
    }
}
