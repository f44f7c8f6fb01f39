/*
 * Creates String arrays of the requested size, so Stream.toArray returns a typed String[] instead
 * of Object[].
 */
package schedule.ui;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
  public static final StringArrayFactory INSTANCE = new StringArrayFactory();
  
  @Override
  public final String[] apply(int count) {
    return new String[count];
  }
}
