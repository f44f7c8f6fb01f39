package app.channels;

import app.feed2.ChannelListParser;

public final class ChannelIdSelector implements w1.d0_2<ChannelListParser.Channel> {
    public static final ChannelIdSelector INSTANCE = new ChannelIdSelector();

    @Override
    public final int a(final ChannelListParser.Channel channel) {
        // Reads the channel id as a primitive int.
        return channel.channelId;
    }
}
