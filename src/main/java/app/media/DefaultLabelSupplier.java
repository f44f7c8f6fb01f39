package app.media;

import util.function.b0_2;

public final class DefaultLabelSupplier implements b0_2 {

    public static final DefaultLabelSupplier instance =
        new DefaultLabelSupplier();

    @Override
    public final Object get() {
        // Always supplies the same placeholder string "?".
        return "?";
    }
}
