/*
 * Position predicate that casts the adapter item to PlaylistEntryItem, calls
 * setDownloadSucceeded(false) on it and returns that call's result. Testing a position therefore
 * also changes the item, and a non-entry row throws ClassCastException.
 */
package app.playlist4;

import com.annimon.stream.function.IntPredicate;

public final class UnfinishedItemFilter implements IntPredicate {
    public final PlaylistFragment fragment;

    public UnfinishedItemFilter(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean test(final int position) {
        final PlaylistEntryItem item = PlaylistEntryItem.class.cast(fragment.adapter.getItem(position));
        return item.setDownloadSucceeded(false);
    }
}
