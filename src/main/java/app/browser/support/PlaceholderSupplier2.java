package app.browser.support;

import util.function.b0_2;

public final class PlaceholderSupplier2 implements b0_2 {

    public static final PlaceholderSupplier2 INSTANCE = new PlaceholderSupplier2();

    /**
     * Always supplies a single "?" placeholder, whatever the current state.
     */
    @Override
    public final Object get() {
        String idAlias = PlaylistEntryLoader.idAlias;
        return "?";
    }

    public PlaceholderSupplier2() {}
}
