/*
 * Singleton mapper that uppercases a string with English locale rules, so the result does not
 * change with the device locale; a null input throws.
 */
package app.episode;

import java.util.Locale;
import com.annimon.stream.function.Function;

public final class UpperCaseMapper implements Function<String, String> {
   public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

   @Override
   public final String apply(String string) {
      return string.toUpperCase(Locale.ENGLISH);
   }
}
