package schedule.ui;

import java.util.Iterator;
import java.util.List;

import app.feed2.ScheduleLoader;

public final class IndexOfSlotFunction implements w1.i_2<ScheduleLoader.Slot, Integer> {
  public final List slots;
  
  public IndexOfSlotFunction(List slots) {
    this.slots = slots;
  }
  
  // Returns the position of the slot's item among all items, or null
  @Override
  public final Integer apply(ScheduleLoader.Slot slot) {
    v1.r_2 empty = v1.r_2.b;
    v1.r_2 match = empty;
    int index = 0;
    for (Iterator iterator = slots.iterator(); iterator.hasNext(); index++) {
      Object item = iterator.next();
      if (item instanceof SlotItem && ((SlotItem) item).slotModel.equals(slot)) {
        match = new v1.r_2<>(new v1.k_2<>(index, item));
        break;
      }
    }
    return (Integer) (match.a()
        ? v1.r_2.c(Integer.valueOf(((v1.k_2) match.a).a_4))
        : empty).d(null);
  }
}
