package app.archive;

import app.feed2.ScheduleLoader;

/**
 * Matches shows whose title is null. The cast throws for anything that is not a
 * ScheduleLoader.Show.
 */
public enum UnsetChannelPredicate implements w1.a0_2 {
  INSTANCE;

  @Override
  public boolean test(Object object) {

    ScheduleLoader.Show show = (ScheduleLoader.Show) object;

    return (show.title == null);
  }
}
