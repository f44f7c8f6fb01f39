package app.episode;

import java.util.List;

import jf.c_2;

import app.feed2.ScheduleLoader;

public final class FirstMatchFinder implements w1.i_2<c_2, ScheduleLoader.Slot> {
   public final List items;

   // First slot whose time range contains the instant, or null
   @Override
   public final ScheduleLoader.Slot apply(c_2 instant) {
      // List order decides overlaps: when ranges overlap, the earliest listed slot is returned.
      v1.u_2 stream = v1.u_2.m0(this.items);
      z1.u_2 iterator = new z1.u_2<>(stream.b, new ContainsPredicate(instant));
      v1.r_2 first;
      if (iterator.hasNext()) {
         first = new v1.r_2<>(iterator.next());
      } else {
         first = v1.r_2.b;
      }
      return (ScheduleLoader.Slot) first.d(null);
   }

   public FirstMatchFinder(List items) {
      // The list is kept by reference, so later changes to it affect results.
      this.items = items;
   }
}
