/*
 * Creates a String array of the size Stream.toArray asks for, giving the result the runtime type
 * String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class SelectionArrayFactory implements IntFunction {
   public static final SelectionArrayFactory INSTANCE = new SelectionArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
