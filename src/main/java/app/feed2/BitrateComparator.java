/*
 * Orders streams by ascending bitrate through one shared instance; unboxing means both bitrates
 * must be non-null.
 */
package app.feed2;

import java.util.Comparator;

import app.feed2.ChannelListParser.Channel.Stream;

public final class BitrateComparator implements Comparator<Stream> {
    public static final BitrateComparator INSTANCE = new BitrateComparator();

    @Override
    public int compare(Stream lhs, Stream rhs) {
        return lhs.bitrate - rhs.bitrate;
    }
}
