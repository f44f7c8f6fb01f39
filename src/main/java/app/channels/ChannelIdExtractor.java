package app.channels;

import app.feed2.ChannelListParser;

    public final class ChannelIdExtractor implements w1.d0_2<ChannelListParser.Channel> {
        public static final ChannelIdExtractor INSTANCE = new ChannelIdExtractor();
        @Override
        public final int a(final ChannelListParser.Channel x) {
            // Reads the channel id as a primitive int.
            return x.channelId;
        }
    }
