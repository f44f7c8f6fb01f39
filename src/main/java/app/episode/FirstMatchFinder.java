/*
 * Finds the schedule slot that covers a given instant in a list fixed at construction. It returns
 * the first slot in list order whose time range contains the instant, or null when none does or
 * the list is null.
 */
package app.episode;

import java.util.List;

import org.threeten.bp.Instant;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Function;
import com.annimon.stream.operator.ObjFilter;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;

public final class FirstMatchFinder implements Function<Instant, ScheduleLoader.Slot> {
   public final List items;

   // First slot whose time range contains the instant, or null
   @Override
   public final ScheduleLoader.Slot apply(Instant instant) {
      Stream stream = Stream.ofNullable(this.items);
      // The filtering iterator advances lazily, so only slots up to the first match are tested.
      ObjFilter iterator = new ObjFilter<>(stream.iterator(), new ContainsPredicate(instant));
      Optional first;
      if (iterator.hasNext()) {
         first = Optional.of(iterator.next());
      } else {
         first = Optional.empty();
      }
      // orElse(null) turns the empty case into the null result callers receive.
      return (ScheduleLoader.Slot) first.orElse(null);
   }

   public FirstMatchFinder(List items) {
      this.items = items;
   }
}
