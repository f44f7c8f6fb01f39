/*
 * A stateless sink that clears the entry on a playback update state builder by setting it to null,
 * so one shared instance serves every caller.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import app.archive.segments.ProviderBatchOps;

import callback.Sink;

public final class ClearConsumer implements Sink
{
    public static final ClearConsumer INSTANCE = new ClearConsumer();

    @Override
    public void consume(Object o)
    {
        // The argument must be this builder type, or the cast throws ClassCastException.
        final ProviderBatchOps.PlaybackUpdateTask.State.Builder builder = (ProviderBatchOps.PlaybackUpdateTask.State.Builder) o;
        final String tag = PlayerMediaBrowserService.TAG;
        builder.setEntry(null);
    }
}
