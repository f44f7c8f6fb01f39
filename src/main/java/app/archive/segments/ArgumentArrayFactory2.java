/*
 * Allocates a String array of the requested length for Stream.toArray, typing the collected
 * elements as String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class ArgumentArrayFactory2 implements IntFunction {
   public static final ArgumentArrayFactory2 INSTANCE = new ArgumentArrayFactory2();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
