package app.archive.segments;

import util.function.a0_2;

public final class EqualsIgnoreCasePredicate implements a0_2<String> {

    public final String value;

    public EqualsIgnoreCasePredicate(String value) {
        this.value = value;
    }

    @Override
    public boolean test(String s) {
        // s must not be null; a null value never matches.
        return s.equalsIgnoreCase(value);
    }
}
