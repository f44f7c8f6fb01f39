package app.stream;

import util.function.a0_2;

public final class TypePredicate implements a0_2<String> {

    public final String expectedType;

    public TypePredicate(final String expectedType) {
        this.expectedType = expectedType;
    }

    @Override
    public boolean test(final String s) {
        // Case-insensitive comparison; a null argument throws.
        return s.equalsIgnoreCase(expectedType);
    }
}
