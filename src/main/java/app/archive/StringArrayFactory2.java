/*
 * Array constructor for stream toArray calls, allocating a String array of the requested length.
 */
package app.archive;

import com.annimon.stream.function.IntFunction;

public enum StringArrayFactory2 implements IntFunction {
  INSTANCE;

  @Override
  public Object apply(int i) {
    return new String[i];
  }
}
