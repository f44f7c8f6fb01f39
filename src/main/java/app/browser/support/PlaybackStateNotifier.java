/*
 * Runnable that asks the service's media session callback to rebuild the queue from the current
 * player. It reads the service's fields when it runs, not when it is posted, and does nothing once
 * the cancellation signal is set or when either the callback or the player is missing.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.episode.MediaSessionCallback;

import com.google.android.exoplayer2.Player;

public final class PlaybackStateNotifier implements Runnable
{
    public final PlayerMediaBrowserService service;

    public PlaybackStateNotifier(PlayerMediaBrowserService serviceArg)
    {
        service = serviceArg;
    }

    @Override
    public void run() {
        final PlayerMediaBrowserService service = this.service;
        // Cancellation is checked first, so once the service is cancelled nothing else on it is
        // touched.
        if (service.cancellationSignal.isCanceled()) {
            return;
        }
        final MediaSessionCallback helper = service.mediaSourceHelper;
        if (helper == null) {
            return;
        }
        final Player player = service.player;
        if (player == null) {
            return;
        }
        helper.rebuildQueue(player);
    }
}
