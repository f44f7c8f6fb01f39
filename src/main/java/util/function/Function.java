/*
 * Single-argument mapping from an input type to a result type.
 */
package util.function;

public interface Function<T, R> {
    R apply(T t);
}
