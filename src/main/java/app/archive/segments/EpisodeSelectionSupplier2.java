/*
 * Supplies a selection that matches segment bookmarks on archive id and episode id, with two
 * placeholders to bind in that order.
 */
package app.archive.segments;

import data.provider.SegmentBookmarkColumns;

import com.annimon.stream.function.Supplier;

public final class EpisodeSelectionSupplier2 implements Supplier<String> {

    public static final EpisodeSelectionSupplier2 INSTANCE = new EpisodeSelectionSupplier2();

    @Override
    public String get() {
        return String.format("%s = ? AND %s = ?",
                SegmentBookmarkColumns.ARCHIVE_ID.qualifiedName(),
                SegmentBookmarkColumns.EPISODE_ID.qualifiedName());
    }
}
