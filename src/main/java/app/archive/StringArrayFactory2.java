package app.archive;

/**
 * Builds a String array of the requested length, used by buildKey for its parts.
 */
public enum StringArrayFactory2 implements w1.o_2 {
  INSTANCE;

  @Override
  public Object a(int i) {
    return new String[i];
  }
}
