/*
 * Gives the bind placeholder "?" on each call, so one can be emitted per selection argument.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class EmptyPlaceholderSupplier implements Supplier {
   public static final EmptyPlaceholderSupplier INSTANCE = new EmptyPlaceholderSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
