package app.channels;

import ui.statustoken.StatusToken;

public final class ChannelIndexConsumer implements w1.j_2<StatusToken> {
    public static final ChannelIndexConsumer INSTANCE = new ChannelIndexConsumer();

    @Override
    public final void a(final int index, final StatusToken token) {
        // Writes into the shared static map, and a later put for the same token overwrites the
        // earlier one.
        ChannelItem.tokenIndices.put(token, index);
    }
}
