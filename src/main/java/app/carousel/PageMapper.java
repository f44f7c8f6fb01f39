/*
 * Rejects a stream whose format is null or listed in ChannelListParser.WEB_FORMATS; INSTANCE is
 * shared because the predicate keeps no state.
 */
package app.carousel;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.Predicate;

/**
 * Passes the streams that can be played: those with a format that is not a web page, the same
 * streams HomeFragment.addStreamMenuItems lists.
 */
public final class PageMapper implements Predicate<ChannelListParser.Channel.Stream> {
    public static final PageMapper INSTANCE = new PageMapper();

    @Override
    public boolean test(final ChannelListParser.Channel.Stream stream) {
        return stream.format != null && !ChannelListParser.WEB_FORMATS.contains(stream.format);
    }
}
