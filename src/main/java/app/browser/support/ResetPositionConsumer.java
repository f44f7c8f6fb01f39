package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.archive.segments.ProviderBatchOps;

import w5.b_2;

/**
 * Sets the builder's position to Long.MIN_VALUE. No other field of the builder is touched.
 */
public final class ResetPositionConsumer implements b_2
{
    public static final ResetPositionConsumer INSTANCE = new ResetPositionConsumer();

    @Override
    public void a(Object o)
    {
        final ProviderBatchOps.PlaybackUpdateTask.State.Builder builder = (ProviderBatchOps.PlaybackUpdateTask.State.Builder) o;
        final String tag = PlayerMediaBrowserService.TAG;
        builder.setPosition(Long.MIN_VALUE);
    }
}
