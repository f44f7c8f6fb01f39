package app.cast;

import app.remote.PlaybackClient;
import app.result.ResultCallback;

/**
 * Each result lowers the pending count, failures included, so every request must produce exactly
 * one result.
 */
public final class PendingResultListener implements ResultCallback<PlaybackClient.ChannelResult> {

    public final MediaSessionBridge owner;

    public PendingResultListener(MediaSessionBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(PlaybackClient.ChannelResult result) {
        MediaSessionBridge owner = this.owner;
        int statusCode = result.getStatus().statusCode;
        // Reset once the last pending request has finished successfully
        if(--owner.pendingRequests == 0 && statusCode == 0) {
            owner.position = null;
            owner.notifyPlaybackState();
        }
    }
}
