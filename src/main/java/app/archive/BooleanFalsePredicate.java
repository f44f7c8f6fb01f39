/*
 * Accepts a Boolean only when it is false; a null input throws NullPointerException on unboxing.
 */
package app.archive;

import com.annimon.stream.function.Predicate;

public final class BooleanFalsePredicate implements Predicate<Boolean> {
    public static final BooleanFalsePredicate INSTANCE = new BooleanFalsePredicate();

    @Override
    public boolean test(Boolean value) {
        return !value;
    }
}
