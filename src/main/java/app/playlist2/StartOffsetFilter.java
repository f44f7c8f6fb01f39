/*
 * Predicate that is true for a playlist item whose start offset is at or before the given
 * position; the item must have a start offset, since compareTo is called on it.
 */
package app.playlist2;

import org.threeten.bp.Duration;

import com.annimon.stream.function.Predicate;

public final class StartOffsetFilter implements Predicate {

    public final Duration startOffset;

    public StartOffsetFilter(Duration startOffset) {
        this.startOffset = startOffset;
    }

    @Override
    public final boolean test(Object o) {
        Duration startOffset = this.startOffset;
        return ((PlaylistItem) o).getStartOffset().compareTo(startOffset) <= 0;
    }
}
