package app.channels;

import app.feed2.ChannelListParser;

    public final class ChannelIdMapper implements w1.d0_2<ChannelListParser.Channel> {
        public static final ChannelIdMapper INSTANCE = new ChannelIdMapper();
        @Override
        public final int a(final ChannelListParser.Channel value) {
            // Reads the channel id as a primitive int.
            return value.channelId;
        }
    }
