/*
 * Maps a ScheduleSlot header to its LocalDate key, for use as a stream mapping function.
 */
package schedule.ui;

import org.threeten.bp.LocalDate;
import com.annimon.stream.function.Function;

public final class SlotTitleFunction implements Function<ScheduleSlot, LocalDate> {
  public static final SlotTitleFunction INSTANCE = new SlotTitleFunction();
  
  @Override
  public final LocalDate apply(ScheduleSlot entry) {
    return entry.key;
  }
}
