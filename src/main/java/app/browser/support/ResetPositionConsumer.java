/*
 * A stateless sink that sets the position on a playback update state builder to Long.MIN_VALUE.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.archive.segments.ProviderBatchOps;

import callback.Sink;

public final class ResetPositionConsumer implements Sink
{
    /**
     * One shared instance is enough because the sink keeps no state.
     */
    public static final ResetPositionConsumer INSTANCE = new ResetPositionConsumer();

    @Override
    public void consume(Object o)
    {
        // The argument must be this builder type, or the cast throws ClassCastException.
        final ProviderBatchOps.PlaybackUpdateTask.State.Builder builder = (ProviderBatchOps.PlaybackUpdateTask.State.Builder) o;
        final String tag = PlayerMediaBrowserService.TAG;
        builder.setPosition(Long.MIN_VALUE);
    }
}
