/*
 * Wraps a media description in a session queue item whose queue id is the numeric id at the end of
 * the description's media URI.
 */
package app.media.queue;

import android.content.ContentUris;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import com.annimon.stream.function.Function;

public final class QueueItemMapper implements Function {

    /**
     * A single shared instance is enough because the mapper keeps no state.
     */
    public static final QueueItemMapper INSTANCE = new QueueItemMapper();

    @Override
    public Object apply(Object object) {
        final MediaDescriptionCompat description = (MediaDescriptionCompat) object;
        // ContentUris.parseId reads the last path segment as a number, so a media URI ending in
        // /42 gives queue id 42.
        final long id = ContentUris.parseId(description.getMediaUri());
        return new MediaSessionCompat.QueueItem(description, id);
    }
}
