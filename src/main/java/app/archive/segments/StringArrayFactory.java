/*
 * Creates a String array of the requested size, typing the collected stream elements as String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction {
   public static final StringArrayFactory INSTANCE = new StringArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
