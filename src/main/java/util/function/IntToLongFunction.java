/*
 * Maps a primitive int to a primitive long.
 */
package util.function;

public interface IntToLongFunction {
    long applyAsLong(int t);
}
