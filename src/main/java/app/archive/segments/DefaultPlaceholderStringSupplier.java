/*
 * Supplies the SQL bind placeholder "?" on each get, so a generated stream can repeat it once per
 * argument.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class DefaultPlaceholderStringSupplier implements Supplier {
   public static final DefaultPlaceholderStringSupplier INSTANCE = new DefaultPlaceholderStringSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
