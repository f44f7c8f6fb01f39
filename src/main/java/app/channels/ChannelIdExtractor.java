/*
 * Stateless ToIntFunction that maps a channel to its channelId, for stream operations that need an
 * int key.
 */
package app.channels;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.ToIntFunction;

    public final class ChannelIdExtractor implements ToIntFunction<ChannelListParser.Channel> {
        /**
         * Shared instance; the function holds no state, so one object serves every caller.
         */
        public static final ChannelIdExtractor INSTANCE = new ChannelIdExtractor();
        @Override
        public final int applyAsInt(final ChannelListParser.Channel x) {
            return x.channelId;
        }
    }
