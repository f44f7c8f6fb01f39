/*
 * Position predicate that passes the positions the fragment's adapter does not report as selected;
 * it is the inverse of ItemAvailabilityFilter.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class UnselectedFilter implements IntPredicate {
    public final PlaylistFragment fragment;

    public UnselectedFilter(PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean test(final int position) {
        return !fragment.adapter.isSelected(position);
    }
}
