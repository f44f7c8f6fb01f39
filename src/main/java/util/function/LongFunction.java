/*
 * Maps a primitive long to an object result.
 */
package util.function;

public interface LongFunction<R> {
    R apply(long t);
}
