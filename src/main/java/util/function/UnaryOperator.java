/*
 * Function whose input and result share the same type.
 */
package util.function;

public interface UnaryOperator<T> extends Function<T, T> {
}
