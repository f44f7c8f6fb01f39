/*
 * Callback that takes two values of possibly different types and returns nothing.
 */
package util.function;

public interface BiConsumer<T, U> {
    void accept(T t, U u);
}
