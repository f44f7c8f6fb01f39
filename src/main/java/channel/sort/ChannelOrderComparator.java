/*
 * Orders channels by a saved list of channel ids, where each element is an IntPair of input
 * position and channel, so a channel stream can be sorted into the saved order.
 */
package channel.sort;

import app.feed2.ChannelListParser;

import java.util.Comparator;
import java.util.List;

import com.annimon.stream.IntPair;

public final class ChannelOrderComparator implements Comparator {

    public final List order;

    public ChannelOrderComparator(List order) {
        this.order = order;
    }

    // Channels with a saved position come first in that order; the rest keep their original order.
    @Override
    public final int compare(Object first, Object second) {
        final List order = this.order;
        IntPair firstEntry = (IntPair) first;
        IntPair secondEntry = (IntPair) second;
        // indexOf yields -1 for an id not in the saved list; the list holds Integer values, so the
        // int id is boxed for the lookup.
        int index1 = order.indexOf(((ChannelListParser.Channel) firstEntry.getSecond()).channelId);
        int index2 = order.indexOf(((ChannelListParser.Channel) secondEntry.getSecond()).channelId);
        int result = -1;
        if(index1 == result && index2 == result) {
            index1 = firstEntry.getFirst();
            index2 = secondEntry.getFirst();
        } else {
            if(index1 == result) {
                return 1;
            } else if(index2 == result) {
                return result;
            }
        }
        // Example: order [7, 3] and input ch5, ch3, ch7, ch9 sorts to ch7, ch3, then ch5 (position
        // 0) and ch9 (position 3).
        return result = index1 - index2;
    }
}
