package app.archive;

/**
 * Matches items for which findDescription finds no entry in the adapter's descriptions.
 */
public final class MissingDescriptionPredicate implements w1.a0_2 {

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
