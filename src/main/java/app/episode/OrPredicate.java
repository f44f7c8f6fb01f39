/*
 * Matches a show when its title satisfies the first predicate or any non-null DJ name satisfies
 * the second; the title test runs first and short-circuits the name test.
 */
package app.episode;

import app.feed2.ScheduleLoader;
import com.annimon.stream.function.Predicate;
import com.annimon.stream.Stream;

public final class OrPredicate implements Predicate<ScheduleLoader.Show> {
   public final Predicate first;
   public final Predicate second;

   @Override
   public final boolean test(ScheduleLoader.Show show) {
      // A null title gives an empty stream, so only the DJ names can then match.
      return Stream.ofNullable(show.title).withoutNulls().anyMatch(this.first)
         || Stream.of(show.djNames).withoutNulls().anyMatch(this.second);
   }

   public OrPredicate(Predicate first, Predicate second) {
      this.first = first;
      this.second = second;
   }
}
