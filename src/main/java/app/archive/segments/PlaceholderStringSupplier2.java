package app.archive.segments;

public final class PlaceholderStringSupplier2 implements w1.b0_2 {
   public static final PlaceholderStringSupplier2 INSTANCE = new PlaceholderStringSupplier2();

   @Override
   public final Object get() {
      return "?";
   }
}
