/*
 * Applies results posted to a Handler by the queue-loading and position-update tasks to a
 * PlaybackQueueController, on the handler's thread. A queue snapshot replaces the stored queue
 * items, records the active item id in the host activity's MediaQueueSnapshot view model, and then
 * pushes the new queue, playback state and metadata to every registered MediaControllerCompat
 * callback. A position update either triggers a full queue reload when it concerns an entry other
 * than the active one, or rewrites the stored position inside the matching queue item and reports
 * only the new playback state. Listeners are notified only when storeQueueItems returns true.
 */
package app.media.queue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import media.queue.MediaQueueSnapshot;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import org.threeten.bp.Duration;

public final class QueueHandlerCallback implements Handler.Callback {

    /**
     * Controller whose queue items, listeners, host reference, active position and segment index
     * this callback reads and changes.
     */
    public final PlaybackQueueController service;

    public QueueHandlerCallback(PlaybackQueueController service) {
        this.service = service;
    }

    @Override
    public boolean handleMessage(Message message) {
        final PlaybackQueueController service = this.service;
        // message.what is taken as an ordinal of QueueEvent; a value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        switch (PlaybackQueueController.QueueEvent.values()[message.what]) {
            case ON_POST_UPDATE_QUEUE: {
                final PlaybackQueueController.QueueLoadTask.QueueSnapshot snapshot =
                        (PlaybackQueueController.QueueLoadTask.QueueSnapshot) message.obj;
                // Snapshots whose load was cancelled are dropped so that an outdated queue never
                // replaces a newer one.
                if (snapshot == null ||
                        (snapshot.signal != null && snapshot.signal.isCanceled())) break;

                final List<MediaSessionCompat.QueueItem> items = snapshot.items;
                final long activeId = snapshot.activeId;

                // All following work, including view model and listener updates, runs only when
                // storeQueueItems returns true.
                if (service.storeQueueItems(items)) {
                    final FragmentActivity host = service.contextRef.get();
                    // The host activity is required to reach the view model; a cleared reference
                    // throws instead of skipping the update.
                    if (host == null) throw new IllegalStateException();
                    final ViewModelProvider provider = new ViewModelProvider(host);
                    final MediaQueueSnapshot queueSnapshot = provider.get(MediaQueueSnapshot.class);
                    queueSnapshot.activeItemId = activeId;

                    // The elapsed-realtime clock is stored when the queue changes, so playback
                    // state built afterwards starts from this moment.
                    service.activePosition = SystemClock.elapsedRealtime();

                    // With no listeners there is no one to receive the state and metadata, so
                    // building them is skipped.
                    if (service.listeners.isEmpty()) break;

                    final PlaybackStateCompat playbackState = service.buildPlaybackState();
                    final long currentId = service.activeQueueId();
                    // An active queue id of -1 means no active item, which leads to null metadata
                    // below.
                    final MediaSessionCompat.QueueItem currentItem =
                            currentId == -1L ? null : service.queueItemById(currentId);

                    final MediaMetadataCompat metadata;
                    if (currentItem != null) {
                        final MediaDescriptionCompat description = currentItem.getDescription();
                        final Bundle extras = description.getExtras();

                        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
                        // When the extras have no duration, -1 is written as the metadata
                        // duration.
                        final long duration = extras.getLong(
                                PlaybackQueueController.durationKey,
                                -1L);
                        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

                        builder.putLong(PlayerMediaBrowserService.METADATA_KEY_QUEUE_ID, currentItem.getQueueId());

                        // The position comes from a freshly built playback state rather than the
                        // one built above.
                        final Duration position = Duration.ofMillis(service.buildPlaybackState().getPosition());
                        final Integer updatePosition = PlayerMediaBrowserService.putDescriptionMetadata(
                                builder,
                                description,
                                position,
                                service.segmentIndex);
                        // putDescriptionMetadata may return a new segment index; when it returns
                        // null the controller keeps its current index.
                        if (updatePosition != null) service.segmentIndex = updatePosition;
                        metadata = builder.build();
                    } else {
                        metadata = null;
                    }

                    for (final MediaControllerCompat.Callback callback : service.listeners) {
                        // Each callback is checked for membership before it is called and skipped
                        // when that check fails.
                        if (!service.listeners.contains(callback)) {
                            continue;
                        }
                        // Callbacks receive queue, then playback state, then metadata, in that
                        // order, for every update.
                        callback.onQueueChanged(items);
                        callback.onPlaybackStateChanged(playbackState);
                        callback.onMetadataChanged(metadata);
                    }
                }
                break;
            }
            case ON_POST_UPDATE_PLAYLIST_ENTRY: {
                final PlaybackQueueController.PositionUpdateTask.PositionUpdate update =
                        (PlaybackQueueController.PositionUpdateTask.PositionUpdate) message.obj;
                // Updates without an entry id carry nothing to apply.
                if (update == null || update.entryId == null) break;

                // The labelled block lets the reload path leave early without running the position
                // rewrite.
                updatePlayPosition: {
                    // Playback changed.
                    if (service.activeQueueId() != update.entryId.longValue()) {
                        // Reload playback target.
                        service.loadQueue();
                        // After a reload the rest of this case is skipped; the reload posts its
                        // own snapshot later.
                        break updatePlayPosition;
                    }

                    // An update with no position for the active entry changes nothing; this
                    // unlabelled break leaves the switch.
                    if (update.position == null) break;

                    service.activePosition = SystemClock.elapsedRealtime();

                    // Update play state.
                    final int index = service.indexOfItem(update.entryId);
                    // An entry id no longer present in the queue leaves the stored items
                    // unchanged.
                    if (index == -1) break;

                    final List<MediaSessionCompat.QueueItem> queueItems = service.queueItems();

                    final MediaSessionCompat.QueueItem currentItem = queueItems.get(index);
                    final MediaDescriptionCompat description = currentItem.getDescription();

                    // The extras are copied into a new Bundle so the bundle of the currently
                    // stored item is left unchanged.
                    final Bundle extras = new Bundle(description.getExtras());
                    // Example: a position of 90 seconds is stored as 90000 under the controller's
                    // position key.
                    extras.putLong(PlaybackQueueController.positionKey, update.position.toMillis());

                    // MediaDescriptionCompat has no setters, so a new description is built with
                    // every field copied and only the extras replaced.
                    final MediaDescriptionCompat updateDescription = new MediaDescriptionCompat.Builder()
                            .setMediaId(description.getMediaId())
                            .setTitle(description.getTitle())
                            .setSubtitle(description.getSubtitle())
                            .setDescription(description.getDescription())
                            .setIconBitmap(description.getIconBitmap())
                            .setIconUri(description.getIconUri())
                            .setExtras(extras)
                            .setMediaUri(description.getMediaUri())
                            .build();
                    // The replacement item keeps the original queue id so lookups by id still find
                    // it.
                    final MediaSessionCompat.QueueItem updateItem = new MediaSessionCompat.QueueItem(
                            updateDescription, currentItem.getQueueId());

                    // A copy of the list is edited so the stored list is never changed in place
                    // before storeQueueItems accepts the new one.
                    final ArrayList<MediaSessionCompat.QueueItem> updateItems = new ArrayList<>(queueItems);
                    updateItems.set(index, updateItem);
                    updateItems.trimToSize();

                    // The new list is wrapped as unmodifiable before it is stored.
                    final List<MediaSessionCompat.QueueItem> immutableItems = Collections.unmodifiableList(updateItems);
                    // A position change notifies only the playback state; queue and metadata
                    // listeners are not called for it.
                    if (service.storeQueueItems(immutableItems) &&
                            !service.listeners.isEmpty()) {
                        final PlaybackStateCompat playbackState = service.buildPlaybackState();
                        for (final MediaControllerCompat.Callback callback : service.listeners) {
                            callback.onPlaybackStateChanged(playbackState);
                        }
                    }
                }
                break;
            }
            // Event values that this callback does not handle are rejected with an exception.
            default: throw new IllegalArgumentException();
        }
        // Every handled message reports true so the Handler does not pass it on.
        return true;
    }
}
