/*
 * Returns the SQL placeholder "?" every time, for generating one placeholder per bound argument.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class DefaultPlaceholderSupplier implements Supplier {
   public static final DefaultPlaceholderSupplier INSTANCE = new DefaultPlaceholderSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
