package app.archive.segments;

public final class ConstantStringSupplier implements w1.b0_2 {
   public final String value;

   public ConstantStringSupplier(String value) {
      this.value = value;
   }

   @Override
   public final Object get() {
      return this.value;
   }
}
