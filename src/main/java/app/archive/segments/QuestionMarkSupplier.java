package app.archive.segments;

public final class QuestionMarkSupplier implements w1.b0_2 {
   public static final QuestionMarkSupplier INSTANCE = new QuestionMarkSupplier();

   @Override
   public final Object get() {
      return "?";
   }
}
