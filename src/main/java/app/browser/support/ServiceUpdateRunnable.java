/*
 * A deferred task that asks the service's media source helper to rebuild the queue of the
 * service's player.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

public final class ServiceUpdateRunnable implements Runnable
{
    public final PlayerMediaBrowserService service;

    public ServiceUpdateRunnable(PlayerMediaBrowserService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        final PlayerMediaBrowserService service = this.service;
        // The rebuild is skipped once the service's cancellation signal has fired or while the
        // helper or player is null, so running after cancellation or before setup does nothing.
        if (!service.cancellationSignal.isCanceled() && service.mediaSourceHelper != null && service.player != null)
            service.mediaSourceHelper.rebuildQueue(service.player);
    }
}
