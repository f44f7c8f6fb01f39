package app.archive;

/**
 * Matches items for which adapter.f0 reports -1.
 */
public final class MissingPositionPredicate implements w1.a0_2 {

  public final EpisodeAdapter adapter;

  public MissingPositionPredicate(EpisodeAdapter adapter) {

    super();
    this.adapter = adapter;
  }

  @Override
  public boolean test(Object object) {

    return adapter.f0((me.a) object) == -1;
  }
}
