package schedule.ui;

/**
 * Allocates a String array of exactly count elements. A negative count throws.
 */
public final class StringArrayFactory implements w1.o_2<String[]> {
  public static final StringArrayFactory INSTANCE = new StringArrayFactory();
  
  @Override
  public final String[] a(int count) {
    return new String[count];
  }
}
