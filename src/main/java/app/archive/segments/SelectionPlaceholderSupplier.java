package app.archive.segments;

import util.function.b0_2;

public final class SelectionPlaceholderSupplier implements b0_2<String> {

    public static final SelectionPlaceholderSupplier INSTANCE = new SelectionPlaceholderSupplier();

    @Override
    public String get() {
        // Returns one SQL bind marker, the same literal on every call.
        return "?";
    }
}
