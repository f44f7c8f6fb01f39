/*
 * Allocates a String array of the length Stream.toArray requests, typing the collected result as
 * String[].
 */
package app.archive.segments;

import com.annimon.stream.function.IntFunction;

public final class ProjectionArrayFactory implements IntFunction {
   public static final ProjectionArrayFactory INSTANCE = new ProjectionArrayFactory();

   @Override
   public final Object apply(int flags) {
      return new String[flags];
   }
}
