package app.archive.segments;

public final class DefaultPlaceholderStringSupplier implements w1.b0_2 {
   public static final DefaultPlaceholderStringSupplier INSTANCE = new DefaultPlaceholderStringSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
