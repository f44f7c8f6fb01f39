package app.playlist4;

import util.function.o_2;

public final class ItemArrayFactory implements o_2<MovePlaylistEntriesTask.MoveEntry[]> {
    public static final ItemArrayFactory INSTANCE = new ItemArrayFactory();

    /**
     * Creates a MoveEntry array of exactly count elements, all null.
     */
    @Override
    public final MovePlaylistEntriesTask.MoveEntry[] a(final int count) {
        return new MovePlaylistEntriesTask.MoveEntry[count];
    }
}
