package app.archive.segments;

import util.function.b0_2;

public final class PlaceholderSupplier implements b0_2<String> {

    public static final PlaceholderSupplier INSTANCE = new PlaceholderSupplier();

    @Override
    public String get() {
        // A single bind marker; its value must come from the selection arguments.
        return "?";
    }
}
