package app.actions;

import util.function.o_2;

public final class QueueItemLookup implements o_2 {

    public final PlaylistEntryFragment owner;

    public QueueItemLookup(PlaylistEntryFragment owner) {
        this.owner = owner;
    }

    /**
     * Delegates to m0.n_2.o with the owner's sidebar and the position.
     */
    @Override
    public final Object a(int itemPosition) {
        return m0.n_2.o(owner.sidebar, itemPosition);
    }

}
