/*
 * Allocates a Long array of the requested length, so boxed ids collect as Long[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class LongArrayFactory implements IntFunction {
   public static final LongArrayFactory INSTANCE = new LongArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new Long[flags];
   }
}
