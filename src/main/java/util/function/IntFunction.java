/*
 * Maps a primitive int to an object; its method is named apply2.
 */
package util.function;

public interface IntFunction<R> {
    R apply2(int t);
}
