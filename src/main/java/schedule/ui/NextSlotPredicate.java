/*
 * Keeps slots whose start is strictly after the adapter's currentTime, so a slot starting exactly
 * at that instant fails.
 */
package schedule.ui;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;

public final class NextSlotPredicate implements Predicate<ScheduleLoader.Slot> {
  public final ScheduleAdapter adapter;
  
  public NextSlotPredicate(ScheduleAdapter adapter) {
    this.adapter = adapter;
  }
  
  @Override
  public final boolean test(ScheduleLoader.Slot slot) {
    // A slot that starts after the adapter's current time; updateNextShow sets that time first.
    return slot.timeRange.getLower().isAfter(adapter.currentTime);
  }
}
