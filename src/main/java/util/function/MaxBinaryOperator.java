/*
 * Returns the larger of two values by the comparator; on a tie (compare returns 0) the first
 * argument o is kept.
 */
package util.function;

import java.util.Comparator;

public final class MaxBinaryOperator implements BinaryOperator {
    public final Comparator comparator;

    public MaxBinaryOperator(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public Object apply(Object o, Object o2) {
        return comparator.compare(o, o2) < 0 ? o2 : o;
    }
}
