package app.archive;

import android.util.Pair;

import util.function.o_2;

public final class IndexedPairFactory implements o_2<Pair<Integer, RecentEpisodeItem>> {
    public final RecentEpisodeAdapter source;

    public IndexedPairFactory(RecentEpisodeAdapter source) {
        this.source = source;
    }

    @Override
    public Pair<Integer, RecentEpisodeItem> a(int index) {
        // Class.cast throws ClassCastException if the element at index is not a RecentEpisodeItem;
        // a null element passes through.
        RecentEpisodeItem item = RecentEpisodeItem.class.cast(source.i0(index));
        return Pair.create(index, item);
    }
}
