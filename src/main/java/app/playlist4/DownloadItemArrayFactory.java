package app.playlist4;

import util.function.o_2;

public final class DownloadItemArrayFactory implements o_2<PlaylistEntryItem[]> {
    public static final DownloadItemArrayFactory INSTANCE = new DownloadItemArrayFactory();

    /**
     * Creates a PlaylistEntryItem array of exactly size elements, all null.
     */
    @Override
    public final PlaylistEntryItem[] a(final int size) {
        return new PlaylistEntryItem[size];
    }
}
