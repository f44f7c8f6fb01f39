package app.episode;

import app.feed2.ScheduleLoader;

import jf.c_2;

/**
 * Matches slots whose time range contains the instant fixed at construction.
 */
public final class ContainsPredicate implements w1.a0_2<ScheduleLoader.Slot> {
   public final c_2 instant;

   @Override
   public final boolean test(ScheduleLoader.Slot slot) {
      return slot.timeRange.contains(this.instant);
   }

   public ContainsPredicate(c_2 instant) {
      this.instant = instant;
   }
}
