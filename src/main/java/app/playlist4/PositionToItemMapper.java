/*
 * Maps an adapter position to the item at that position in the fragment's adapter; a null position
 * throws NullPointerException when it is unboxed.
 */
package app.playlist4;

import com.annimon.stream.function.Function;

public final class PositionToItemMapper implements Function<Integer, Object> {
    public final PlaylistFragment fragment;

    public PositionToItemMapper(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object apply(final Integer p) {
        return fragment.adapter.getItem(p);
    }
}
