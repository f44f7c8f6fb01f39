/*
 * Casts each streamed object to AbstractFlexibleItem and asks the captured EpisodeAdapter for its
 * global position, which is how items the adapter does not hold are singled out.
 */
package app.archive;

import com.annimon.stream.function.Predicate;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

/**
 * Matches items for which adapter.getGlobalPositionOf reports -1.
 */
public final class MissingPositionPredicate implements Predicate {

  public final EpisodeAdapter adapter;

  public MissingPositionPredicate(EpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public boolean test(Object object) {

    // Any object that is not an AbstractFlexibleItem fails this cast with ClassCastException.
    return adapter.getGlobalPositionOf((AbstractFlexibleItem) object) == -1;
  }
}
