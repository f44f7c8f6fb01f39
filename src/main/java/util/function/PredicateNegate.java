/*
 * Raw Predicate that returns the opposite of the wrapped predicate's answer for each input.
 */
package util.function;

public final class PredicateNegate implements Predicate {
    public final Predicate predicate;

    public PredicateNegate(Predicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public boolean test(Object t) {
        return !predicate.test(t);
    }
}
