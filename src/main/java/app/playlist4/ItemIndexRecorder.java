/*
 * Stores each status token with its index in the shared PlaylistEntryItem.TOKEN_CACHE, the same
 * work ItemIndexCollector does on the same cache.
 */
package app.playlist4;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.IndexedConsumer;

public final class ItemIndexRecorder implements IndexedConsumer<StatusToken> {
    public static final ItemIndexRecorder INSTANCE = new ItemIndexRecorder();

    @Override
    public final void accept(final int position, final StatusToken token) {
        PlaylistEntryItem.TOKEN_CACHE.put(token, position);
    }
}
