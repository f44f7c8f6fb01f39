package app.feed2;

import util.function.a0_2;

public final class HasSlotFilter implements a0_2<ChannelListParser.Channel.Stream> {
    public static final HasSlotFilter INSTANCE = new HasSlotFilter();

    /**
     * Keeps only streams whose bitrate is set.
     */
    @Override
    public boolean test(ChannelListParser.Channel.Stream stream) {
        return stream.bitrate != null;
    }
}
