/*
 * Maps a parsed channel to its channelId; the sort dialog uses it as the key for dropping
 * duplicate channels.
 */
package channel.sort;

import app.feed2.ChannelListParser;

import com.annimon.stream.function.Function;

public final class ChannelIdFunction implements Function {
    public static final ChannelIdFunction INSTANCE = new ChannelIdFunction();

    @Override
    public final Object apply(Object t) {
        return ((ChannelListParser.Channel) t).channelId;
    }
}
