/*
 * Allocates a String array of the requested length, letting Stream.toArray produce String[]
 * instead of Object[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class SelectionColumnArrayFactory implements IntFunction {
   public static final SelectionColumnArrayFactory INSTANCE = new SelectionColumnArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
