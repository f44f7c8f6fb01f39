/*
 * Supplies the SQL placeholder "?" on each call, so a stream can repeat one per argument.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class QuestionMarkStringSupplier implements Supplier {
   public static final QuestionMarkStringSupplier INSTANCE = new QuestionMarkStringSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
