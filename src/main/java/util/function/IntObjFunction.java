/*
 * Maps an int paired with an object to a result.
 */
package util.function;

public interface IntObjFunction<T, R> {
    R apply(int i, T t);
}
