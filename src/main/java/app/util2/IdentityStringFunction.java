package app.util2;

import util.function.i_2;

public final class IdentityStringFunction implements i_2 {

    public static final IdentityStringFunction INSTANCE = new IdentityStringFunction();

    /**
     * Returns the argument unchanged, with no cast, so any type passes through.
     */
    @Override
    public final Object apply(final Object s) {
        return s;
    }

}
