/*
 * Deferred playback start for the service. When run, it looks up the queue index of the item whose
 * id equals request.durationMillis and asks the service to prepare and play from request.offset.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.playlist.queue.PlaylistQueue;

public final class ServiceCallbackRunnable implements Runnable {

    public final PlayerMediaBrowserService service;
    public final PlaylistQueue parent;
    public final PlayerMediaBrowserService.SegmentTiming request;

    public ServiceCallbackRunnable(PlayerMediaBrowserService service, PlaylistQueue parent, PlayerMediaBrowserService.SegmentTiming request) {
        this.service = service;
        this.parent = parent;
        this.request = request;
    }

    @Override
    public void run() {
        final PlayerMediaBrowserService service = this.service;
        final PlaylistQueue parent = this.parent;
        final PlayerMediaBrowserService.SegmentTiming request = this.request;

        // Cancellation is checked when the runnable actually runs, so a service canceled after
        // posting it does nothing.
        if (!service.cancellationSignal.isCanceled()) {
            // The index is passed on without checking, so a missing item's index goes straight to
            // prepareAndPlay.
            final int targetIndex = parent.indexOfItemId(request.durationMillis);
            service.prepareAndPlay(parent, targetIndex, request.offset);
        }
    }
}
