/*
 * Stateless ToIntFunction that reads a channel's channelId, so a stream of channels can be turned
 * into int ids.
 */
package app.channels;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.ToIntFunction;

public final class ChannelIdSelector implements ToIntFunction<ChannelListParser.Channel> {
    /**
     * Shared instance; the function holds no state, so one object serves every caller.
     */
    public static final ChannelIdSelector INSTANCE = new ChannelIdSelector();

    @Override
    public final int applyAsInt(final ChannelListParser.Channel channel) {
        return channel.channelId;
    }
}
