/*
 * Combines two primitive longs into one long.
 */
package util.function;

public interface LongBinaryOperator {
    long applyAsLong(long left, long right);
}
