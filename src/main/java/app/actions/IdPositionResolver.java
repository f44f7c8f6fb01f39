package app.actions;

import util.function.x_2;

public final class IdPositionResolver implements x_2 {

    public final PlaylistCursorAdapter adapter;

    public IdPositionResolver(PlaylistCursorAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Resolves an ID to its position without hidden rows, or -1.
     */
    @Override
    public final int a(long id) {
        return adapter.findPositionForId(id, false);
    }

}
