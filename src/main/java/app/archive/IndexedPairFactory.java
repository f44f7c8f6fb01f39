/*
 * Pairs an adapter position with the adapter's item at that position, so later stream stages keep
 * the index alongside the item.
 */
package app.archive;

import android.util.Pair;

import com.annimon.stream.function.IntFunction;

public final class IndexedPairFactory implements IntFunction<Pair<Integer, RecentEpisodeItem>> {
    public final RecentEpisodeAdapter source;

    public IndexedPairFactory(RecentEpisodeAdapter source) {
        this.source = source;
    }

    @Override
    public Pair<Integer, RecentEpisodeItem> apply(int index) {
        // Class.cast throws ClassCastException when the item is not a RecentEpisodeItem; a null
        // item passes through as null.
        RecentEpisodeItem item = RecentEpisodeItem.class.cast(source.getItem(index));
        return Pair.create(index, item);
    }
}
