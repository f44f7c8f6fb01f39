package app.playlist4;

import ui.statustoken.StatusToken;

import util.function.j_2;

public final class ItemIndexCollector implements j_2<StatusToken> {
    public static final ItemIndexCollector INSTANCE = new ItemIndexCollector();

    /**
     * Stores each token's position in PlaylistEntryItem.TOKEN_CACHE, exactly as ItemIndexRecorder
     * does.
     */
    @Override
    public final void a(final int position, final StatusToken token) {
        PlaylistEntryItem.TOKEN_CACHE.put(token, position);
    }
}
