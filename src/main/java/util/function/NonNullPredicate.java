/*
 * Predicate that accepts any non-null object and rejects null.
 */
package util.function;

public final class NonNullPredicate implements Predicate {

    @Override
    public boolean test(Object t) {
        return t != null;
    }
}
