/*
 * Sink that pushes Long.MIN_VALUE to each timing listener handed to it.
 */
package app.browser.support;

import app.archive.segments.ProviderBatchOps;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import callback.Sink;

public final class MinValueConsumer implements Sink
{
    public static final MinValueConsumer INSTANCE = new MinValueConsumer();

    public MinValueConsumer() {
        super();
    }

    @Override
    public void consume(final Object observer) {
        // The observer must be a ProviderBatchOps.PlaybackUpdateTask.Timing.Listener; anything
        // else throws ClassCastException.
        final ProviderBatchOps.PlaybackUpdateTask.Timing.Listener listener = (ProviderBatchOps.PlaybackUpdateTask.Timing.Listener) observer;
        final String tag = PlayerMediaBrowserService.TAG;
        listener.update(Long.MIN_VALUE);
    }
}
