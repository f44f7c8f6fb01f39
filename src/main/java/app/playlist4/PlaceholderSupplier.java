package app.playlist4;

import util.function.b0_2;

public final class PlaceholderSupplier implements b0_2<CharSequence> {
    public static final PlaceholderSupplier INSTANCE = new PlaceholderSupplier();

    /**
     * Always supplies the literal question mark; every call returns the same constant.
     */
    @Override
    public final CharSequence get() {
        return "?";
    }
}
