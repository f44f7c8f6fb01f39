/*
 * Produces a value on demand and takes no input.
 */
package util.function;

public interface Supplier<T> {
    T get();
}
