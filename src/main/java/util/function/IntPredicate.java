/*
 * Boolean test on a primitive int value.
 */
package util.function;

public interface IntPredicate {
    boolean test(int i);
}
