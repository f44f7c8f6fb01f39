/*
 * Matches schedule shows whose title is null. Any other object type makes the cast throw
 * ClassCastException.
 */
package app.archive;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public enum UnsetChannelPredicate implements Predicate {
  INSTANCE;

  @Override
  public boolean test(Object object) {

    ScheduleLoader.Show show = (ScheduleLoader.Show) object;

    return (show.title == null);
  }
}
