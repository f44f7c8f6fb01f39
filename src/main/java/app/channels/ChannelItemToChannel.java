/*
 * Returns the parser channel a channel list item wraps, as a stateless function used through its
 * one shared instance.
 */
package app.channels;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.Function;

public final class ChannelItemToChannel implements Function<ChannelItem, ChannelListParser.Channel> {
    public static final ChannelItemToChannel INSTANCE = new ChannelItemToChannel();

    @Override
    public final ChannelListParser.Channel apply(final ChannelItem item) {
        return item.channel;
    }
}
