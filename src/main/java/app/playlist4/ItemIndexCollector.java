/*
 * Indexed consumer that stores each status token together with its enumeration index in the shared
 * PlaylistEntryItem.TOKEN_CACHE.
 */
package app.playlist4;

import ui.statustoken.StatusToken;

import com.annimon.stream.function.IndexedConsumer;

public final class ItemIndexCollector implements IndexedConsumer<StatusToken> {
    public static final ItemIndexCollector INSTANCE = new ItemIndexCollector();

    @Override
    public final void accept(final int position, final StatusToken token) {
        PlaylistEntryItem.TOKEN_CACHE.put(token, position);
    }
}
