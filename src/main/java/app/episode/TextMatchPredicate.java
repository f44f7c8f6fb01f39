/*
 * Tests a string against fixed text, either as a whole-string match ignoring case or, when not
 * exact, as a lowercase substring check.
 */
package app.episode;

import com.annimon.stream.function.Predicate;

public final class TextMatchPredicate implements Predicate<String> {
   public final boolean exact;
   public final String text;

   @Override
   public final boolean test(String string) {
      // A null input string throws in either mode.
      return this.exact
         ? string.equalsIgnoreCase(this.text)
         : string.toLowerCase().contains(this.text.toLowerCase());
   }

   public TextMatchPredicate(boolean exact, String text) {
      this.exact = exact;
      this.text = text;
   }
}
