/*
 * Builds, for one segment payload, a player message addressed to the service's seek listener. The
 * message is timed at the segment's offset shifted back by a fixed position, in a chosen window,
 * and is returned unsent, so the caller must still send it.
 */
package app.browser.support;

import com.dalrato.wfmu.service.media.browser.PlayerMediaBrowserService;
import com.google.android.exoplayer2.IllegalSeekPositionException;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlayerMessage;

import com.annimon.stream.function.Function;

public final class SeekPositionMapper implements Function
{
    public final PlayerMediaBrowserService service;
    public final int index;
    public final long position;

    public SeekPositionMapper
    (
        PlayerMediaBrowserService serviceArg,
        int indexVal,
        long positionVal
    )
    {
        service = serviceArg;
        index = indexVal;
        position = positionVal;
    }

    @Override
    public Object apply(final Object payloadObj) {
        final PlayerMediaBrowserService service = this.service;
        final int index = this.index;
        final long pos = this.position;
        final PlayerMediaBrowserService.SegmentTransitionPayload payload = (PlayerMediaBrowserService.SegmentTransitionPayload) payloadObj;
        final ExoPlayer player = service.player;
        final PlayerMessage.Target target = service.seekListener;
        final PlayerMessage payloadMsg = player.createMessage(target);
        payloadMsg.setType(0);
        payloadMsg.setPayload(payload);
        // Delivery time is the segment offset minus the stored position: an offset of 90 seconds
        // with a position of 30000 gives 60000 ms.
        final long positionMs = payload.segmentOffset.toMillis() - pos;
        // A negative window index always throws; an index past the last window throws only when
        // the timeline has windows, so an empty timeline accepts any non-negative index.
        if (index < 0 || (!payloadMsg.getTimeline().isEmpty() && index >= payloadMsg.getTimeline().getWindowCount())) {
            throw new IllegalSeekPositionException(payloadMsg.getTimeline(), index, positionMs);
        }
        payloadMsg.setPosition(index, positionMs);
        // Keeping the message after delivery lets it fire again when playback reaches that
        // position a second time, for example after seeking back.
        payloadMsg.setDeleteAfterDelivery(false);
        return payloadMsg;
    }
}
