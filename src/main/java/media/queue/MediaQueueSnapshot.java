/*
 * ViewModel that holds a media queue and the id of its active item, which starts at UNKNOWN_ID
 * until assigned.
 */
package media.queue;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;

import java.util.List;

import androidx.lifecycle.ViewModel;

public final class MediaQueueSnapshot extends ViewModel {
    public long activeItemId = MediaSessionCompat.QueueItem.UNKNOWN_ID;

    @Nullable
    public List<MediaSessionCompat.QueueItem> queueItems;
}
