/*
 * Shared predicate that is true for a playlist item with no start offset; the playback handler
 * drops such items with filterNot.
 */
package app.playlist2;

import com.annimon.stream.function.Predicate;

public final class NullStartOffsetFilter implements Predicate {
    public static final NullStartOffsetFilter INSTANCE = new NullStartOffsetFilter();

    @Override
    public final boolean test(Object o) {
        PlaylistItem item = (PlaylistItem) o;
        return item.getStartOffset() == null;
    }
}
