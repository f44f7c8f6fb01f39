/*
 * Shared IntFunction that allocates a PlaylistEntryItem array of the requested size, for turning a
 * stream into a typed array.
 */
package app.playlist4;

import com.annimon.stream.function.IntFunction;

public final class DownloadItemArrayFactory implements IntFunction<PlaylistEntryItem[]> {
    public static final DownloadItemArrayFactory INSTANCE = new DownloadItemArrayFactory();

    @Override
    public final PlaylistEntryItem[] apply(final int size) {
        return new PlaylistEntryItem[size];
    }
}
