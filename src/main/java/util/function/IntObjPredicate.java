/*
 * Tests an int paired with an object and gives a boolean.
 */
package util.function;

public interface IntObjPredicate<T> {
    boolean test(int i, T t);
}
