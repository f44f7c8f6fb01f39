package app.feed2;

import app.feed2.ChannelListParser.Channel.Stream;

import util.function.a0_2;

/**
 * Accepts only streams whose bitrate is known. A non-Stream argument throws ClassCastException.
 */
public final class BitrateFilter implements a0_2 {
    public static final BitrateFilter INSTANCE = new BitrateFilter();

    @Override
    public boolean test(Object o) {
        final Stream s = (Stream) o;
        return s.bitrate != null;
    }
}
