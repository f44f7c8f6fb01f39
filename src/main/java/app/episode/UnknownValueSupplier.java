package app.episode;

/**
 * Always supplies the same fixed placeholder string "?".
 */
public final class UnknownValueSupplier implements w1.b0_2<String> {
   public static final UnknownValueSupplier INSTANCE = new UnknownValueSupplier();

   @Override
   public final String get() {
      return "?";
   }
}
