/*
 * Converts a Cast queue item into a media session queue item. The playlist entry id stored in the
 * media's custom data drives the MediaSessionCallback lookups, which fill a description builder
 * and an extras Bundle. The stream duration is then added to the extras before the description is
 * built. The result is null when there is no custom data, when the id cannot be read, or when a
 * lookup is cancelled.
 */
package app.cast;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.OperationCanceledException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.gms.cast.MediaInfo;

import app.episode.MediaSessionCallback;
import com.google.android.gms.cast.MediaQueueItem;

import org.json.JSONException;
import org.json.JSONObject;

import com.annimon.stream.function.Function;

public final class QueueItemFromMediaInfo implements Function<MediaQueueItem,MediaSessionCompat.QueueItem> {

    public final Context context;

    public QueueItemFromMediaInfo(Context context) {
        this.context = context;
    }

    @Override
    public MediaSessionCompat.QueueItem apply(MediaQueueItem entry) {
        Context context = this.context;
        MediaDescriptionCompat description;
        MediaInfo mediaInfo = entry.getMedia();
        JSONObject customData = mediaInfo.getCustomData();
        // Media without custom data carries no playlist entry id, so no description can be built.
        if(customData == null) {
            description = null;
        }
        else {
            try {
                // getLong throws JSONException when the key is missing or not numeric, and that
                // leads to a null result.
                long entryId = customData.getLong("playlist_entry_id");
                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                Bundle extras = new Bundle();
                ContentResolver contentResolver = context.getContentResolver();
                try {
                    MediaSessionCallback.queryEpisodeValues(builder, extras, context, null, entryId, null);
                    MediaSessionCallback.fillSegmentBundle(extras, contentResolver, null, entryId);
                    long duration = mediaInfo.getStreamDuration();
                    // An unknown duration (-1) is stored as an unset time
                    if(duration == -1) {
                        // The constant is Long.MIN_VALUE + 1: a -1 duration is replaced by it,
                        // while a known duration such as 60000 is stored unchanged.
                        duration = -9223372036854775807L;
                    }
                    extras.putLong(MediaSessionBridge.EXTRA_DURATION, duration);
                    builder.setExtras(extras);
                    description = builder.build();
                } catch (OperationCanceledException unused) {
                    description = null;
                }
            } catch (JSONException unused) {
                description = null;
            }
        }
        // The session queue id reuses the Cast item id, and callers get null instead of a queue
        // item whenever no description was built.
        return description == null ? null : new MediaSessionCompat.QueueItem(description, entry.getItemId());
    }
}
