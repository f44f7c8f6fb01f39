/*
 * Completion handler for a Cast remote media request. If the service has not been canceled, it
 * reloads segments from the stored position, schedules the next cast live update and, when repeat
 * is set, resumes remote playback. The result object is not inspected, so these steps run whatever
 * the request's outcome.
 */
package app.browser.support;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.ResultCallback;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import org.threeten.bp.Duration;

public final class ServiceResultCallback implements ResultCallback<RemoteMediaClient.MediaChannelResult> {
    public final PlayerMediaBrowserService service;
    public final long position;
    public final boolean repeat;

    public ServiceResultCallback(PlayerMediaBrowserService service, long position, boolean repeat) {
        this.service = service;
        this.position = position;
        this.repeat = repeat;
    }

    @Override
    public void onResult(RemoteMediaClient.MediaChannelResult result) {
        final PlayerMediaBrowserService service = this.service;
        final long position = this.position;
        final boolean repeat = this.repeat;

        if (!service.cancellationSignal.isCanceled()) {
            // Segments are reloaded starting at the position captured when the request was sent.
            service.mediaSourceHelper.loadSegments(position, Duration.ZERO, null);

            service.scheduleCastLiveUpdate();

            if (repeat) {
                // The client is fetched again here and may be null when no remote session is
                // active, in which case play is skipped.
                RemoteMediaClient player = service.getRemoteMediaClient();
                if (player != null) {
                    player.play();
                }
            }
        }
    }
}
