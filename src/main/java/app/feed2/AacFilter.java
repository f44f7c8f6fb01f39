package app.feed2;

import util.function.a0_2;

public final class AacFilter implements a0_2<ChannelListParser.Channel.Stream> {
    public static final AacFilter INSTANCE = new AacFilter();

    @Override
    public boolean test(ChannelListParser.Channel.Stream stream) {
        // Case-insensitive. A null format never matches, so no null check is needed.
        return "aac".equalsIgnoreCase(stream.format);
    }
}
