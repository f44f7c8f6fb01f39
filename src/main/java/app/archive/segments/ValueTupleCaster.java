/*
 * Passes a value through as a Stream, and throws ClassCastException at once if the value is
 * anything else.
 */
package app.archive.segments;

import com.annimon.stream.function.Function;
import com.annimon.stream.Stream;

public final class ValueTupleCaster implements Function {
   public static final ValueTupleCaster INSTANCE = new ValueTupleCaster();

   @Override
   public final Object apply(Object value) {
      return (Stream)value;
   }
}
