/*
 * Wraps each schedule slot in a list item under its day's header. The header is created on first
 * use and cached in a map the caller owns.
 */
package schedule.ui;

import androidx.collection.ArrayMap;

import app.feed2.ScheduleLoader;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import com.annimon.stream.function.Function;

public final class SlotNameMapper implements Function<ScheduleLoader.Slot, SlotItem> {
  /**
   * The caller's map, which apply changes. Reusing it across calls keeps one header object per
   * day.
   */
  public final ArrayMap<LocalDate, ScheduleSlot> blocks;
  
  public SlotNameMapper(ArrayMap<LocalDate, ScheduleSlot> blocks) {
    this.blocks = blocks;
  }
  
  @Override
  public final SlotItem apply(ScheduleLoader.Slot slot) {
    // Slots that start on the same day, in the device time zone, share the header made for the
    // first of them.
    LocalDate day = ZonedDateTime.ofInstant(slot.timeRange.getLower(), ZoneId.systemDefault()).toLocalDate();
    ScheduleSlot header = blocks.get(day);
    if (header == null) {
      header = new ScheduleSlot(day);
      blocks.put(day, header);
    }
    return new SlotItem(header, slot);
  }
}
