/*
 * Takes the payload out of a PlayerMessage and returns it as a SegmentTransitionPayload, the type
 * that SeekPositionMapper attaches to the messages it builds.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;

import com.google.android.exoplayer2.PlayerMessage;

import com.annimon.stream.function.Function;

public final class QueuedItemExtractor implements Function
{
    public static final QueuedItemExtractor INSTANCE = new QueuedItemExtractor();

    public QueuedItemExtractor() {
        super();
    }

    @Override
    public Object apply(final Object queueItem) {
        final PlayerMessage message = (PlayerMessage) queueItem;
        final String tag = PlayerMediaBrowserService.TAG;
        // A payload of another type throws ClassCastException, while a null payload passes through
        // as null.
        return (PlayerMediaBrowserService.SegmentTransitionPayload) message.getPayload();
    }
}
