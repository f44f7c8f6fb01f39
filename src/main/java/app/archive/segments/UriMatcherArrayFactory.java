/*
 * Creates a String array of the length Stream.toArray requests, so the collected result is typed
 * String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class UriMatcherArrayFactory implements IntFunction {
   public static final UriMatcherArrayFactory INSTANCE = new UriMatcherArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
