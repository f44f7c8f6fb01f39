/*
 * Upper-cases strings with the English locale, so keys built from them do not vary with the
 * device's default locale.
 */
package app.archive;

import java.util.Locale;
import com.annimon.stream.function.Function;

public enum UpperCaseMapper2 implements Function {
  INSTANCE;

  @Override
  public Object apply(Object object) {

    return ((String) object).toUpperCase(Locale.ENGLISH);
  }
}
