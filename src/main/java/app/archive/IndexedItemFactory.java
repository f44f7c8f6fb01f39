/*
 * Pairs an adapter position with the RecentEpisodeItem at that position, so later stream steps can
 * filter on the item and still recover its index from the pair's first element.
 */
package app.archive;

import android.util.Pair;
import com.annimon.stream.function.IntFunction;

public final class IndexedItemFactory implements IntFunction {

  public final RecentEpisodeAdapter adapter;

  public IndexedItemFactory(RecentEpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public Object apply(int index) {
    return Pair.create(
        index,
        RecentEpisodeItem.class.cast(adapter.getItem(index))
    );
  }
}
