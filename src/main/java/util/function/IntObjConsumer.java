/*
 * Receives an int together with an object and returns nothing.
 */
package util.function;

public interface IntObjConsumer<T> {
    void accept(int i, T t);
}
