/*
 * Gives the bytes an item counts toward progress: its downloaded bytes when it has a download ID,
 * otherwise its file size with negatives clamped, so -1 yields 0.
 */
package app.playlist4;

import com.annimon.stream.function.ToLongFunction;

public final class ProgressSizeFunction implements ToLongFunction<PlaylistEntryItem> {
    public static final ProgressSizeFunction INSTANCE = new ProgressSizeFunction();

    @Override
    public final long applyAsLong(final PlaylistEntryItem item) {
        return item.getDownloadId() == null
                ? Math.max(0, item.fileSize)
                : item.downloadProgress;
    }
}
