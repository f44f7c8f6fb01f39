/*
 * Position predicate that passes only the positions the fragment's adapter reports as selected; it
 * is the inverse of UnselectedFilter.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class ItemAvailabilityFilter implements IntPredicate {
    public final PlaylistFragment fragment;

    public ItemAvailabilityFilter(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean test(final int p) {
        return fragment.adapter.isSelected(p);
    }
}
