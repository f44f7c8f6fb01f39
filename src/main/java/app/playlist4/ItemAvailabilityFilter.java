package app.playlist4;

import util.function.q_2;

public final class ItemAvailabilityFilter implements q_2 {
    public final PlaylistFragment fragment;

    public ItemAvailabilityFilter(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Delegates the whole decision to fragment.adapter.A for the position.
     */
    @Override
    public final boolean a(final int p) {
        return fragment.adapter.A(p);
    }
}
