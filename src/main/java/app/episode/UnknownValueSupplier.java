/*
 * Singleton supplier that always returns the placeholder "?", suited as a fallback for missing
 * strings.
 */
package app.episode;

import com.annimon.stream.function.Supplier;

public final class UnknownValueSupplier implements Supplier<String> {
   public static final UnknownValueSupplier INSTANCE = new UnknownValueSupplier();

   @Override
   public final String get() {
      return "?";
   }
}
