package app.playlist4;

import util.function.q_2;

/**
 * Passes positions that fragment.adapter.e does not contain.
 */
public final class UnselectedFilter implements q_2 {
    public final PlaylistFragment fragment;

    public UnselectedFilter(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean a(final int position) {
        return !fragment.adapter.e.contains(position);
    }
}
