/*
 * Stateless ToIntFunction that returns a channel's channelId, so streams of channels can be keyed
 * or sorted by id.
 */
package app.channels;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.ToIntFunction;

    public final class ChannelIdMapper implements ToIntFunction<ChannelListParser.Channel> {
        /**
         * Shared instance; the function holds no state, so one object serves every caller.
         */
        public static final ChannelIdMapper INSTANCE = new ChannelIdMapper();
        @Override
        public final int applyAsInt(final ChannelListParser.Channel value) {
            return value.channelId;
        }
    }
