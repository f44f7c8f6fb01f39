/*
 * Unwraps a ChannelItem to the channel it holds; the dialog uses it when it saves the adapter's
 * current order.
 */
package channel.sort;

import com.annimon.stream.function.Function;

public final class ChannelItemToChannel implements Function {
    public static final ChannelItemToChannel INSTANCE = new ChannelItemToChannel();

    @Override
    public final Object apply(Object t) {
        return ((ChannelItem) t).channel;
    }
}
