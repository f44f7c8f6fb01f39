/*
 * Maps each schedule slot to a new Slot built from it by the Slot copy constructor, passing null
 * through as null instead of copying it.
 */
package app.episode;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;

public final class CopyMapper implements Function<ScheduleLoader.Slot, ScheduleLoader.Slot> {
   public static final CopyMapper INSTANCE = new CopyMapper();

   @Override
   public final ScheduleLoader.Slot apply(ScheduleLoader.Slot slot) {
      return slot == null ? null : new ScheduleLoader.Slot(slot);
   }
}
