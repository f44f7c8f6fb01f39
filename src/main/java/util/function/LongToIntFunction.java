/*
 * Maps a primitive long to a primitive int.
 */
package util.function;

public interface LongToIntFunction {
    int applyAsInt(long t);
}
