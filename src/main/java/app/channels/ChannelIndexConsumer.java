/*
 * IndexedConsumer that records each token's stream index as its rank in ChannelItem.tokenIndices,
 * used once from ChannelItem's static initializer.
 */
package app.channels;

import ui.statustoken.StatusToken;
import com.annimon.stream.function.IndexedConsumer;

public final class ChannelIndexConsumer implements IndexedConsumer<StatusToken> {
    public static final ChannelIndexConsumer INSTANCE = new ChannelIndexConsumer();

    @Override
    public final void accept(final int index, final StatusToken token) {
        // A repeated token would overwrite its earlier rank, because put replaces the value for an
        // existing key.
        ChannelItem.tokenIndices.put(token, index);
    }
}
