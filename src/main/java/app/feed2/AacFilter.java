/*
 * Predicate that keeps a stream only when its format is "aac", in any letter case.
 */
package app.feed2;

import com.annimon.stream.function.Predicate;

public final class AacFilter implements Predicate<ChannelListParser.Channel.Stream> {
    public static final AacFilter INSTANCE = new AacFilter();

    @Override
    public boolean test(ChannelListParser.Channel.Stream stream) {
        // Calling equalsIgnoreCase on the literal makes a null format give false instead of
        // throwing.
        return "aac".equalsIgnoreCase(stream.format);
    }
}
