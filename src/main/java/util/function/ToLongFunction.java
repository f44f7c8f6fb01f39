/*
 * Maps an object to a primitive long.
 */
package util.function;

public interface ToLongFunction<T> {
    long applyAsLong(T t);
}
