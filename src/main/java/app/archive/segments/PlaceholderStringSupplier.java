package app.archive.segments;

public final class PlaceholderStringSupplier implements w1.b0_2 {
   public static final PlaceholderStringSupplier INSTANCE = new PlaceholderStringSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
