/*
 * Maps a pair of inputs of two types to one result.
 */
package util.function;

public interface BiFunction<T, U, R> {
    R apply(T t, U u);
}
