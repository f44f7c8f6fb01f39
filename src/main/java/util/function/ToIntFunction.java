/*
 * Maps an object to a primitive int.
 */
package util.function;

public interface ToIntFunction<T> {
    int applyAsInt(T t);
}
