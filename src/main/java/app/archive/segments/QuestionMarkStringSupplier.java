package app.archive.segments;

public final class QuestionMarkStringSupplier implements w1.b0_2 {
   public static final QuestionMarkStringSupplier INSTANCE = new QuestionMarkStringSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
