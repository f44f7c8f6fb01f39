/*
 * Matches the id -1, which ContentUris.parseId returns when a URI has no last path segment.
 */
package app.archive.segments;

import com.annimon.stream.function.LongPredicate;

public final class NoIdPredicate implements LongPredicate {
   public static final NoIdPredicate INSTANCE = new NoIdPredicate();

   @Override
   public final boolean test(long flags) {
      return flags == -1L;
   }
}
