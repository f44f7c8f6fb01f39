package app.episode;

import app.feed2.ScheduleLoader;

public final class CopyMapper implements w1.i_2<ScheduleLoader.Slot, ScheduleLoader.Slot> {
   public static final CopyMapper INSTANCE = new CopyMapper();

   @Override
   public final ScheduleLoader.Slot apply(ScheduleLoader.Slot slot) {
      // Null maps to null; otherwise returns a new Slot built from the original.
      return slot == null ? null : new ScheduleLoader.Slot(slot);
   }
}
