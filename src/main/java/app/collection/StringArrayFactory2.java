/*
 * Creates a new String array of the given length, the generator form a stream's toArray takes; the
 * one stateless instance is shared.
 */
package app.collection;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory2 implements IntFunction<String[]> {
  public static final StringArrayFactory2 instance = new StringArrayFactory2();

  @Override
  public String[] apply(int length) {
    return new String[length];
  }
}
