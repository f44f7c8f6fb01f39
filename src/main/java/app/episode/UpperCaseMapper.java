package app.episode;

import java.util.Locale;

public final class UpperCaseMapper implements w1.i_2<String, String> {
   public static final UpperCaseMapper INSTANCE = new UpperCaseMapper();

   @Override
   public final String apply(String string) {
      // Locale.ENGLISH keeps the result the same whatever the device locale is.
      return string.toUpperCase(Locale.ENGLISH);
   }
}
