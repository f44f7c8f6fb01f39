package app.browser.support;

import app.archive.segments.DownloadHelper;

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
        final DownloadHelper.PlaybackUpdateTask.Timing.Listener listener = (DownloadHelper.PlaybackUpdateTask.Timing.Listener) observer;
        final String tag = PlayerMediaBrowserService.TAG;
        // Pushes Long.MIN_VALUE to every listener it is given; the shared instance holds no state.
        listener.update(Long.MIN_VALUE);
    }
}
