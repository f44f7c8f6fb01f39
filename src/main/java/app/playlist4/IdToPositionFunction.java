/*
 * Maps a row ID to its adapter position with findPositionById, searching from position 0; the
 * FILESYSTEM_SCAN handling drops results equal to -1.
 */
package app.playlist4;

import com.annimon.stream.function.ToIntFunction;

public final class IdToPositionFunction implements ToIntFunction<Long> {
    public final PlaylistFragment fragment;

    public IdToPositionFunction(final PlaylistFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final int applyAsInt(final Long itemId) {
        return fragment.adapter.findPositionById(itemId, 0);
    }
}
