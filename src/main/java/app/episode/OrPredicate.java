package app.episode;

import app.feed2.ScheduleLoader;

public final class OrPredicate implements w1.a0_2<ScheduleLoader.Show> {
   public final w1.a0_2 first;
   public final w1.a0_2 second;

   @Override
   public final boolean test(ScheduleLoader.Show show) {
      // The title is tested with first; DJ names are tested with second only if that fails.
      return v1.u_2.n0(show.title).z0().h0(this.first, 0)
         || v1.u_2.l0(show.djNames).z0().h0(this.second, 0);
   }

   public OrPredicate(w1.a0_2 first, w1.a0_2 second) {
      this.first = first;
      this.second = second;
   }
}
