/*
 * Singleton generator that returns a new String array of the requested length, every element null.
 */
package app.episode;

import com.annimon.stream.function.IntFunction;

public final class ArrayFactory implements IntFunction<String[]> {
   public static final ArrayFactory INSTANCE = new ArrayFactory();

   @Override
   public final String[] apply(int i) {
      return new String[i];
   }
}
