/*
 * Keeps a stream only when its bitrate is set, that is, not null.
 */
package app.feed2;

import com.annimon.stream.function.Predicate;

public final class HasSlotFilter implements Predicate<ChannelListParser.Channel.Stream> {
    public static final HasSlotFilter INSTANCE = new HasSlotFilter();

    @Override
    public boolean test(ChannelListParser.Channel.Stream stream) {
        return stream.bitrate != null;
    }
}
