/*
 * Stream predicate that keeps only items whose downloadSucceeded field is true.
 */
package app.playlist4;

import com.annimon.stream.function.Predicate;

public final class FlaggedItemFilter implements Predicate<PlaylistEntryItem> {
    public static final FlaggedItemFilter INSTANCE = new FlaggedItemFilter();

    @Override
    public final boolean test(final PlaylistEntryItem item) {
        return item.downloadSucceeded;
    }
}
