/*
 * Returns a new String array of the requested size, giving the stream result the type String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory3 implements IntFunction {
   public static final StringArrayFactory3 INSTANCE = new StringArrayFactory3();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
