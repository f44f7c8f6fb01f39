package app.playlist4;

import util.function.d0_2;

public final class IdToPositionFunction implements d0_2<Long> {
    public final PlaylistFragment fragment;

    public IdToPositionFunction(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Resolves an id to its current adapter position through findPositionById.
     */
    @Override
    public final int a(final Long itemId) {
        return fragment.adapter.findPositionById(itemId, 0);
    }
}
