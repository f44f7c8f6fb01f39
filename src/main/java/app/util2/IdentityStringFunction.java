/*
 * Returns its argument unchanged; copyCursorRow uses it to make each column name a map key.
 */
package app.util2;

import com.annimon.stream.function.Function;

public final class IdentityStringFunction implements Function {

    public static final IdentityStringFunction INSTANCE = new IdentityStringFunction();

    @Override
    public final Object apply(final Object s) {
        return s;
    }

}
