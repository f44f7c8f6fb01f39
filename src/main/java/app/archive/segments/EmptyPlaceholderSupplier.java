package app.archive.segments;

public final class EmptyPlaceholderSupplier implements w1.b0_2 {
   public static final EmptyPlaceholderSupplier INSTANCE = new EmptyPlaceholderSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
