package schedule.ui;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;

/**
 * Shared stateless function that unwraps the schedule slot from a list item, the reverse of the
 * wrapping done by SlotNameMapper.
 */
public final class SlotModelFunction implements Function<SlotItem, ScheduleLoader.Slot> {
  public static final SlotModelFunction INSTANCE = new SlotModelFunction();
  
  @Override
  public final ScheduleLoader.Slot apply(SlotItem item) {
    return item.slotModel;
  }
}
