/*
 * Boolean test on a primitive long value.
 */
package util.function;

public interface LongPredicate {
    boolean test(long t);
}
