/*
 * Inverts a wrapped LongPredicate, so each long the inner test accepts is rejected and each one it
 * rejects is accepted.
 */
package util.function;

public final class LongPredicateNegate implements LongPredicate {
    public final LongPredicate predicate;

    public LongPredicateNegate(LongPredicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(long t) {
        return !predicate.test(t);
    }
}
