/*
 * Maps a parsed channel to its int channelId, turning the adapter's current row order into the id
 * array that gets saved.
 */
package channel.sort;

import app.feed2.ChannelListParser;

import com.annimon.stream.function.ToIntFunction;

public final class ChannelIdToInt implements ToIntFunction {
    public static final ChannelIdToInt INSTANCE = new ChannelIdToInt();

    @Override
    public final int applyAsInt(Object t) {
        return ((ChannelListParser.Channel) t).channelId;
    }
}
