package app.archive.segments;

import util.function.b0_2;

public final class SqlPlaceholderSupplier implements b0_2<String> {

    public static final SqlPlaceholderSupplier INSTANCE = new SqlPlaceholderSupplier();

    @Override
    public String get() {
        // Bind marker only; the value travels separately as an argument.
        return "?";
    }
}
