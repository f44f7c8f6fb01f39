/*
 * For a page index, runs a LiveShowLoader for that page synchronously on the calling thread, then
 * wraps the result as a SegmentArrayLoader.Segment.
 */
package app.player.expanded;

import android.content.Context;

import app.feed2.LiveShowLoader;
import org.threeten.bp.Instant;
import com.annimon.stream.function.IntFunction;

public final class PlayerLoaderFactory implements IntFunction {

    public final SegmentArrayLoader host;
    public final Context context;

    public PlayerLoaderFactory(SegmentArrayLoader host, Context context) {
        this.host = host;
        this.context = context;
    }

    @Override
    public Object apply(int index) {
        SegmentArrayLoader host = this.host;
        Context context = this.context;
        int page = index;
        LiveShowLoader loader = new LiveShowLoader(context, page);
        LiveShowLoader.LiveSegmentResult segmentResult = (LiveShowLoader.LiveSegmentResult) loader.loadInBackground();
        // The owner's cancel check comes after the blocking load, so a cancel during the load is
        // noticed before any result is built.
        host.throwIfCanceled();

        // A null loader result gives a Segment with the page number and both the live segment and
        // the payload Instant null.
        LiveShowLoader.LiveSegment segment = segmentResult == null ? null : segmentResult.segment;
        Instant payload = segmentResult != null ? segmentResult.payload : null;
        return new SegmentArrayLoader.Segment(page, segment, payload);
    }
}
