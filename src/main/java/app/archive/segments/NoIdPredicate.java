package app.archive.segments;

public final class NoIdPredicate implements w1.w_2 {
   public static final NoIdPredicate INSTANCE = new NoIdPredicate();

   @Override
   public final boolean a(long flags) {
      return flags == -1L;
   }
}
