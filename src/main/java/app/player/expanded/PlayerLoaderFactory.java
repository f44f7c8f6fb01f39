package app.player.expanded;

import android.content.Context;

import app.feed2.LiveShowLoader;

public final class PlayerLoaderFactory implements w1.o_2 {

    public final SegmentArrayLoader host;
    public final Context context;

    public PlayerLoaderFactory(SegmentArrayLoader host, Context context) {
        this.host = host;
        this.context = context;
    }

    /**
     * The index is used as the page number. A null loader result still yields a Segment for that
     * page, with a null segment and a null payload.
     */
    @Override
    public Object a(int index) {
        a6.b_2 host = this.host;
        Context context = this.context;
        int page = index;
        LiveShowLoader loader = new LiveShowLoader(context, page);
        LiveShowLoader.LiveSegmentResult segmentResult = (LiveShowLoader.LiveSegmentResult) loader.o();
        host.i();

        LiveShowLoader.LiveSegment segment = segmentResult == null ? null : segmentResult.segment;
        jf.c_2 payload = segmentResult != null ? segmentResult.payload : null;
        return new SegmentArrayLoader.Segment(page, segment, payload);
    }
}
