/*
 * Array generator for stream toArray calls: given a length, it returns a new, empty Channel array
 * of exactly that size.
 */
package app.channels;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.IntFunction;

public final class SegmentArrayFactory implements IntFunction<ChannelListParser.Channel[]> {
    /**
     * Shared stateless instance.
     */
    public static final SegmentArrayFactory INSTANCE = new SegmentArrayFactory();
    @Override
    public final ChannelListParser.Channel[] apply(final int x) {
        return new ChannelListParser.Channel[x];
    }
}
