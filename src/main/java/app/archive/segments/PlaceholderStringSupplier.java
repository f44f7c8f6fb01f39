/*
 * Supplies "?" on each get, providing one SQL bind placeholder per generated element.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class PlaceholderStringSupplier implements Supplier {
   public static final PlaceholderStringSupplier INSTANCE = new PlaceholderStringSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
