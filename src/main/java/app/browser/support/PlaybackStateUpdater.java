/*
 * Runnable that rebuilds the session queue from the service's player when it runs, skipping the
 * work if the player or the media source helper is null or the cancellation signal has fired.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

public final class PlaybackStateUpdater implements Runnable
{
    public final PlayerMediaBrowserService service;

    public PlaybackStateUpdater(PlayerMediaBrowserService serviceArg)
    {
        service = serviceArg;
    }

    @Override
    public void run() {
        final PlayerMediaBrowserService service = this.service;
        if (service.player == null) {
            return;
        }
        if (service.mediaSourceHelper == null) {
            return;
        }
        if (service.cancellationSignal.isCanceled()) {
            return;
        }
        // The fields are read again here, at the moment of the call.
        service.mediaSourceHelper.rebuildQueue(service.player);
    }
}
