/*
 * Schedule-slot filter that accepts a slot when its time range contains the instant fixed at
 * construction; FirstMatchFinder uses it to pick the first slot covering that instant.
 */
package app.episode;

import app.feed2.ScheduleLoader;

import org.threeten.bp.Instant;
import com.annimon.stream.function.Predicate;

public final class ContainsPredicate implements Predicate<ScheduleLoader.Slot> {
   public final Instant instant;

   @Override
   public final boolean test(ScheduleLoader.Slot slot) {
      return slot.timeRange.contains(this.instant);
   }

   public ContainsPredicate(Instant instant) {
      this.instant = instant;
   }
}
