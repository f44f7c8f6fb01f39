/*
 * Inverts a wrapped IntPredicate, returning true exactly where the wrapped test returns false.
 */
package util.function;

public final class IntPredicateNegate implements IntPredicate {
    public final IntPredicate predicate;

    public IntPredicateNegate(IntPredicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(int i) {
        return !predicate.test(i);
    }
}
