package app.channels;

import app.feed2.ChannelListParser;

    public final class ChannelIdPredicate implements w1.a0_2<ChannelListParser.Channel> {
        public final int channelId;

        public ChannelIdPredicate(final int channelId) {
            this.channelId = channelId;
        }

        @Override
        public final boolean test(final ChannelListParser.Channel x) {
            // Exact id match. A null channel throws NullPointerException.
            return x.channelId == channelId;
        }
    }
