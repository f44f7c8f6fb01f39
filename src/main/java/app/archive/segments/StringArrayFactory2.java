/*
 * Allocates a String array of the given length, so Stream.toArray yields String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory2 implements IntFunction {
   public static final StringArrayFactory2 INSTANCE = new StringArrayFactory2();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
