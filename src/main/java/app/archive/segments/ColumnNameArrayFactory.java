/*
 * Supplies String arrays of the length Stream.toArray asks for, giving the result the runtime type
 * String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class ColumnNameArrayFactory implements IntFunction {
   public static final ColumnNameArrayFactory INSTANCE = new ColumnNameArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
