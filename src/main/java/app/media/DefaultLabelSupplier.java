/*
 * Returns the fixed string "?" on every call, for use as a default value.
 */
package app.media;

import com.annimon.stream.function.Supplier;

public final class DefaultLabelSupplier implements Supplier {

    public static final DefaultLabelSupplier instance =
        new DefaultLabelSupplier();

    @Override
    public final Object get() {
        return "?";
    }
}
