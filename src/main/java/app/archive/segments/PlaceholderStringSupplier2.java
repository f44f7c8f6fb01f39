/*
 * Returns the bind placeholder "?" every time, to be repeated once per selection argument.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class PlaceholderStringSupplier2 implements Supplier {
   public static final PlaceholderStringSupplier2 INSTANCE = new PlaceholderStringSupplier2();

   @Override
   public final Object get() {
      return "?";
   }
}
