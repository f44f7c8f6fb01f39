package app.episode;

/**
 * Creates an empty String array of the requested length; a negative length throws
 * NegativeArraySizeException.
 */
public final class ArrayFactory implements w1.o_2<String[]> {
   public static final ArrayFactory INSTANCE = new ArrayFactory();

   @Override
   public final String[] a(int i) {
      return new String[i];
   }
}
