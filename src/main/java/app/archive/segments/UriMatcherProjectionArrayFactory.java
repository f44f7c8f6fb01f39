/*
 * Supplies a String array of the requested length, letting Stream.toArray produce String[] rather
 * than Object[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class UriMatcherProjectionArrayFactory implements IntFunction {
   public static final UriMatcherProjectionArrayFactory INSTANCE = new UriMatcherProjectionArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
