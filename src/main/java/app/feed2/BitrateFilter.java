/*
 * Predicate that keeps only streams with a bitrate; input is cast to Stream, so any other type
 * throws ClassCastException.
 */
package app.feed2;

import app.feed2.ChannelListParser.Channel.Stream;

import com.annimon.stream.function.Predicate;

public final class BitrateFilter implements Predicate {
    public static final BitrateFilter INSTANCE = new BitrateFilter();

    @Override
    public boolean test(Object o) {
        final Stream s = (Stream) o;
        return s.bitrate != null;
    }
}
