/*
 * Maps an adapter position to the item there, reaching the data through the stored adapter's
 * fragment and that fragment's adapter field.
 */
package app.playlist4;

import com.annimon.stream.function.Function;

public final class ItemViewHolderMapper implements Function<Integer, Object> {
    public final PlaylistFragment.ItemAdapter adapter;

    public ItemViewHolderMapper(final PlaylistFragment.ItemAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final Object apply(final Integer p) {
        return adapter.fragment.adapter.getItem(p);
    }
}
