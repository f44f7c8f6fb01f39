package app.stream;

import util.function.a0_2;

public final class SubtypePredicate implements a0_2<String> {

    public final String expectedSubtype;

    public SubtypePredicate(final String expectedSubtype) {
        this.expectedSubtype = expectedSubtype;
    }

    @Override
    public boolean test(final String s) {
        // Case-insensitive comparison; a null argument throws.
        return s.equalsIgnoreCase(expectedSubtype);
    }
}
