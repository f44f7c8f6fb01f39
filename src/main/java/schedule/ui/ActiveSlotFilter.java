/*
 * Turns an adapter position into a pair of the position and its slot item. The cast throws for
 * header rows, so only positions that ActiveSlotMapper passed should reach this class.
 */
package schedule.ui;

import android.util.Pair;

import com.annimon.stream.function.IntFunction;

public final class ActiveSlotFilter implements IntFunction<Pair<Integer, SlotItem>> {
  public final ScheduleAdapter adapter;
  
  public ActiveSlotFilter(ScheduleAdapter adapter) {
    this.adapter = adapter;
  }
  
  @Override
  public final Pair<Integer, SlotItem> apply(int position) {
    return Pair.create(position, (SlotItem) adapter.getItem(position));
  }
}
