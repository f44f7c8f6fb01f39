/*
 * Takes the service's Wi-Fi lock only while its ExoPlayer instance counts as playing, and leaves
 * the lock alone otherwise.
 */
package app.browser.support;

import android.net.wifi.WifiManager;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.google.android.exoplayer2.SimpleExoPlayer;

public final class WifiLockAcquirer implements Runnable
{
    public final PlayerMediaBrowserService service;

    public WifiLockAcquirer(PlayerMediaBrowserService service)
    {
        this.service = service;
    }

    @Override
    public void run()
    {
        final PlayerMediaBrowserService service = this.service;
        final SimpleExoPlayer player = service.player;
        final boolean playing;
        if (player != null)
        {
            final boolean playWhenReady = player.getPlayWhenReady();
            final int state = service.player.getPlaybackState();
            // Playing requires playWhenReady and a playback state of 2 or 3; any other state, or a
            // null player, leaves the lock untouched.
            playing = playWhenReady && (state == 2 || state == 3);
        }
        else playing = false;

        if (playing)
        {
            final WifiManager.WifiLock wifiLock = service.wifiLock;
            // A null lock is skipped rather than created here; this task only acquires the lock
            // and never releases it.
            if (wifiLock != null)
                wifiLock.acquire();
        }
    }
}
