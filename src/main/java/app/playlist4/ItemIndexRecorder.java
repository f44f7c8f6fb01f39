package app.playlist4;

import ui.statustoken.StatusToken;

import util.function.j_2;

public final class ItemIndexRecorder implements j_2<StatusToken> {
    public static final ItemIndexRecorder INSTANCE = new ItemIndexRecorder();

    /**
     * Stores the position under the token in PlaylistEntryItem.TOKEN_CACHE.
     */
    @Override
    public final void a(final int position, final StatusToken token) {
        PlaylistEntryItem.TOKEN_CACHE.put(token, position);
    }
}
