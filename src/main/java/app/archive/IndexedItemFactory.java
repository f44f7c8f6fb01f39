package app.archive;

import android.util.Pair;

/**
 * Pairs a position with its item. The cast throws if that item is not a RecentEpisodeItem.
 */
public final class IndexedItemFactory implements w1.o_2 {

  public final RecentEpisodeAdapter adapter;

  public IndexedItemFactory(RecentEpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public Object a(int index) {
    return Pair.create(
        index,
        RecentEpisodeItem.class.cast(adapter.i0(index))
    );
  }
}
