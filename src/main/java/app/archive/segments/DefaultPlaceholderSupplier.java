package app.archive.segments;

public final class DefaultPlaceholderSupplier implements w1.b0_2 {
   public static final DefaultPlaceholderSupplier INSTANCE = new DefaultPlaceholderSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
