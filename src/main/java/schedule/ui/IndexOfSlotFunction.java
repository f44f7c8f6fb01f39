/*
 * Maps a schedule slot to the position of its item in a list of adapter items. Every element is
 * counted, headers included, so the result is a global list position.
 */
package schedule.ui;

import java.util.Iterator;
import java.util.List;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;
import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;

public final class IndexOfSlotFunction implements Function<ScheduleLoader.Slot, Integer> {
  public final List slots;
  
  public IndexOfSlotFunction(List slots) {
    this.slots = slots;
  }
  
  // Returns the position of the slot's item among all items, or null
  @Override
  public final Integer apply(ScheduleLoader.Slot slot) {
    Optional empty = Optional.empty();
    Optional match = empty;
    int index = 0;
    // Stops at the first SlotItem whose model equals the slot; for the list [header, itemA, itemB]
    // and B's slot the result is 2.
    for (Iterator iterator = slots.iterator(); iterator.hasNext(); index++) {
      Object item = iterator.next();
      if (item instanceof SlotItem && ((SlotItem) item).slotModel.equals(slot)) {
        match = Optional.of(new IntPair<>(index, item));
        break;
      }
    }
    // When no item matches, the result is null, and callers drop nulls.
    return (Integer) (match.isPresent()
        ? Optional.ofNullable(Integer.valueOf(((IntPair) match.orElse(null)).getFirst()))
        : empty).orElse(null);
  }
}
