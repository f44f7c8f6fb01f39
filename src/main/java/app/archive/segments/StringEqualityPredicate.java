/*
 * Tests whether a candidate String equals the held value. A non-String candidate throws
 * ClassCastException, and a null candidate throws NullPointerException.
 */
package app.archive.segments;

import com.annimon.stream.function.Predicate;

public final class StringEqualityPredicate implements Predicate {
   public final String value;

   public StringEqualityPredicate(String value) {
      this.value = value;
   }

   @Override
   public final boolean test(Object candidate) {
      return ((String)candidate).equals(this.value);
   }
}
