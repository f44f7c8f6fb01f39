/*
 * Allocates a String array of the given size, so the collected stream elements come back as
 * String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class UriMatcherStringArrayFactory implements IntFunction {
   public static final UriMatcherStringArrayFactory INSTANCE = new UriMatcherStringArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
