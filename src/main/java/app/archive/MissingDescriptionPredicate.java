/*
 * Matches RecentEpisodeItems whose findDescription lookup yields null, meaning neither the program
 * title nor the title-with-DJ form is a key in the adapter's descriptions map.
 */
package app.archive;

import com.annimon.stream.function.Predicate;

public final class MissingDescriptionPredicate implements Predicate {

  public final RecentEpisodeAdapter adapter;

  public MissingDescriptionPredicate(RecentEpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public boolean test(Object object) {
    RecentEpisodeAdapter recentAdapter = this.adapter;

    return ((RecentEpisodeItem) object).findDescription(recentAdapter) == null;
  }
}
