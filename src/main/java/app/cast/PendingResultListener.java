/*
 * Receives the result of a remote media request and counts down the owner's pending request total.
 * Each result decrements that total, whatever its status. The owner's position is cleared and its
 * playback state sent again only when the total reaches zero and the status code is 0.
 */
package app.cast;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

public final class PendingResultListener implements ResultCallback<RemoteMediaClient.MediaChannelResult> {

    public final MediaSessionBridge owner;

    public PendingResultListener(MediaSessionBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        MediaSessionBridge owner = this.owner;
        // With two requests pending, the first result only drops the count to 1. If the last
        // result fails, the count still reaches zero but the position is kept.
        int statusCode = result.getStatus().getStatusCode();
        // Reset once the last pending request has finished successfully
        if(--owner.pendingRequests == 0 && statusCode == 0) {
            owner.position = null;
            owner.notifyPlaybackState();
        }
    }
}
