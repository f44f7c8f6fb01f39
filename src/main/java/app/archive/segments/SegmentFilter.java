/*
 * Passes every non-null object, so stream filters using INSTANCE drop null segments.
 */
package app.archive.segments;

import com.annimon.stream.function.Predicate;

public final class SegmentFilter implements Predicate {
   public static final SegmentFilter INSTANCE = new SegmentFilter();

   @Override
   public final boolean test(Object segment) {
      return segment != null;
   }
}
