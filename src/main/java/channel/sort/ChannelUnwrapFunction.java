/*
 * Drops the input position from an IntPair made by indexing and returns the channel, undoing the
 * pairing after the saved-order sort.
 */
package channel.sort;

import app.feed2.ChannelListParser;

import com.annimon.stream.function.Function;

import com.annimon.stream.IntPair;

public final class ChannelUnwrapFunction implements Function {
    public static final ChannelUnwrapFunction INSTANCE = new ChannelUnwrapFunction();

    @Override
    public final Object apply(Object t) {
        return (ChannelListParser.Channel) ((IntPair) t).getSecond();
    }
}
