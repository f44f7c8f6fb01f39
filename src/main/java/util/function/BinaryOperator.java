/*
 * BiFunction whose two inputs and result all share one type.
 */
package util.function;

public interface BinaryOperator<T> extends BiFunction<T, T, T> {
}
