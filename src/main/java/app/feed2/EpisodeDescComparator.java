/*
 * Orders channel streams by bitrate, highest first.
 */
package app.feed2;

import java.util.Comparator;

public final class EpisodeDescComparator implements Comparator<ChannelListParser.Channel.Stream>{
    public static final EpisodeDescComparator INSTANCE = new EpisodeDescComparator();

    /**
     * For lhs 128 and rhs 256 the result is 256 - 128 = 128, which is positive, so the 256 stream
     * sorts ahead.
     */
    @Override
    public int compare(final ChannelListParser.Channel.Stream lhs, final ChannelListParser.Channel.Stream rhs) {
        // highest bitrate first
        return rhs.bitrate - lhs.bitrate;
    }
}
