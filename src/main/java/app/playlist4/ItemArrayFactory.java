/*
 * Shared IntFunction that allocates a MoveEntry array of the requested length, for turning a
 * stream of move entries into a typed array.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class ItemArrayFactory implements IntFunction<MovePlaylistEntriesTask.MoveEntry[]> {
    public static final ItemArrayFactory INSTANCE = new ItemArrayFactory();

    @Override
    public final MovePlaylistEntriesTask.MoveEntry[] apply(final int count) {
        return new MovePlaylistEntriesTask.MoveEntry[count];
    }
}
