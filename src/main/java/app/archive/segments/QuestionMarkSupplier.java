/*
 * Returns "?" every time, and ShowDeleteOperationFactory generates its IN-list placeholders from
 * it.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class QuestionMarkSupplier implements Supplier {
   public static final QuestionMarkSupplier INSTANCE = new QuestionMarkSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
