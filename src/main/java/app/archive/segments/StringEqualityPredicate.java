package app.archive.segments;

public final class StringEqualityPredicate implements w1.a0_2 {
   public final String value;

   public StringEqualityPredicate(String value) {
      this.value = value;
   }

   @Override
   public final boolean test(Object candidate) {
      return ((String)candidate).equals(this.value);
   }
}
