/*
 * Returns the smaller of two values by the comparator; on a tie the first argument is kept, since
 * only a positive compare picks o2.
 */
package util.function;

import java.util.Comparator;

public final class MinBinaryOperator implements BinaryOperator {
    public final Comparator comparator;

    public MinBinaryOperator(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public Object apply(Object o, Object o2) {
        return comparator.compare(o, o2) > 0 ? o2 : o;
    }
}
