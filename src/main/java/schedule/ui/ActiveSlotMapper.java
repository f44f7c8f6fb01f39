/*
 * Index predicate that keeps adapter positions whose item is a SlotItem, the precondition for the
 * cast in ActiveSlotFilter.
 */
package schedule.ui;

import com.annimon.stream.function.IntPredicate;

public final class ActiveSlotMapper implements IntPredicate {
  public final ScheduleAdapter adapter;
  
  public ActiveSlotMapper(ScheduleAdapter adapter) {
    this.adapter = adapter;
  }
  
  @Override
  public final boolean test(int position) {
    // Only slot rows carry show values; headers are skipped.
    return adapter.getItem(position) instanceof SlotItem;
  }
}
