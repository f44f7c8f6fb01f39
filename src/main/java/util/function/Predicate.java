/*
 * Boolean test on a single object value.
 */
package util.function;

public interface Predicate<T> {
    boolean test(T t);
}
