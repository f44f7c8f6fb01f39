/*
 * Combines two primitive ints into one int without boxing.
 */
package util.function;

public interface IntBinaryOperator {
    int applyAsInt(int left, int right);
}
