/*
 * Hands back the String given at construction on every get, so ObjGenerate can repeat it until a
 * limit stops it.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class ConstantStringSupplier implements Supplier {
   public final String value;

   public ConstantStringSupplier(String value) {
      this.value = value;
   }

   @Override
   public final Object get() {
      return this.value;
   }
}
