/*
 * UnaryOperator that returns its argument unchanged, null included.
 */
package util.function;

public final class IdentityFunction implements UnaryOperator {
    @Override
    public Object apply(Object t) {
        return t;
    }
}
