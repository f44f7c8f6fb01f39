package app.archive;

import java.util.Locale;

/**
 * Locale.ENGLISH keeps key casing the same on every device, including under Turkish dotted-i
 * rules.
 */
public enum UpperCaseMapper2 implements w1.i_2 {
  INSTANCE;

  @Override
  public Object apply(Object object) {

    return ((String) object).toUpperCase(Locale.ENGLISH);
  }
}
