package app.channels;

import app.feed2.ChannelListParser;

public final class SegmentArrayFactory implements w1.o_2<ChannelListParser.Channel[]> {
    public static final SegmentArrayFactory INSTANCE = new SegmentArrayFactory();
    @Override
    public final ChannelListParser.Channel[] a(final int x) {
        // Returns a new Channel array of exactly the requested size.
        return new ChannelListParser.Channel[x];
    }
}
