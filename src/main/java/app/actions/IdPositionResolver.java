/*
 * Maps a playlist ID to its adapter position without counting hidden rows, or to -1 when absent;
 * notifyDataSetChanged uses it for selected IDs.
 */
package app.actions;

import com.annimon.stream.function.LongToIntFunction;

public final class IdPositionResolver implements LongToIntFunction {

    public final PlaylistCursorAdapter adapter;

    public IdPositionResolver(PlaylistCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final int applyAsInt(long id) {
        return adapter.findPositionForId(id, false);
    }

}
