/*
 * Predicate fixed to one instant that passes slot items whose time range does not contain it.
 * Whether a slot's endpoints count depends on the range's contains.
 */
package schedule.ui;

import org.threeten.bp.Instant;
import com.annimon.stream.function.Predicate;

public final class SlotAtTimePredicate implements Predicate<SlotItem> {
  public final Instant time;
  
  public SlotAtTimePredicate(Instant time) {
    this.time = time;
  }
  
  @Override
  public final boolean test(SlotItem item) {
    // True for slots not on air at the time, which findCurrentSlot drops until the one on air.
    return !item.slotModel.timeRange.contains(time);
  }
}
