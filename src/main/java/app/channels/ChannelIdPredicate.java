/*
 * Predicate that matches only those channels whose channelId equals the id fixed at construction,
 * for filtering or finding one channel in a stream.
 */
package app.channels;

import app.feed2.ChannelListParser;
import com.annimon.stream.function.Predicate;

    public final class ChannelIdPredicate implements Predicate<ChannelListParser.Channel> {
        public final int channelId;

        public ChannelIdPredicate(final int channelId) {
            this.channelId = channelId;
        }

        @Override
        public final boolean test(final ChannelListParser.Channel x) {
            // Plain int comparison, so a channel with any other id, including 0, is rejected
            // unless channelId is that value.
            return x.channelId == channelId;
        }
    }
