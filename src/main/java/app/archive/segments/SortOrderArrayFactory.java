/*
 * Supplies String arrays of the requested length for Stream.toArray, so results come back typed as
 * String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class SortOrderArrayFactory implements IntFunction {
   public static final SortOrderArrayFactory INSTANCE = new SortOrderArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
