/*
 * Returns a pin's key; setPinnedItems uses it with distinctBy so pins with equal keys collapse to
 * the first.
 */
package app.archive;

import com.annimon.stream.function.Function;

public final class PinnedItemKeyMapper implements Function<EpisodeAdapter.PinnedItem, String> {
    public static final PinnedItemKeyMapper INSTANCE = new PinnedItemKeyMapper();

    @Override
    public String apply(EpisodeAdapter.PinnedItem item) {
        return item.key;
    }
}
