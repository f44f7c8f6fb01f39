/*
 * Keeps or drops each header field by its ordinal. Ordinal 0 follows showFirst, 1 follows
 * showThird and 2 follows showSecond. Ordinal 3 is kept only when the fragment arguments hold no
 * YEAR integer. Any other ordinal throws IllegalStateException, so a new HeaderField constant
 * needs its own case here.
 */
package app.collection;

import androidx.annotation.NonNull;

import app.detail.ItemDetailFragment;
import app.util.AppHelpers;

import com.annimon.stream.function.Predicate;

public final class ResultFilterPredicate implements Predicate<ItemDetailFragment.HeaderField> {
  public final boolean showFirst;
  public final boolean showSecond;
  public final boolean showThird;
  public final DiscogsSearchFragment fragment;

  public ResultFilterPredicate(DiscogsSearchFragment fragment, boolean showFirst, boolean showSecond, boolean showThird) {
    this.fragment = fragment;
    this.showFirst = showFirst;
    this.showSecond = showSecond;
    this.showThird = showThird;
  }

  @Override
  public boolean test(@NonNull ItemDetailFragment.HeaderField f) {
    switch(f.ordinal()) {
    case 0:
      return showFirst;
    case 1:
      return showThird;
    case 2:
      return showSecond;
    case 3:
      return AppHelpers.getBundleIntegerOr(fragment.getArguments(), "YEAR", null) == null;
    default:
      throw new IllegalStateException();
    }
  }
}
