package app.archive.segments;

import util.function.b0_2;

public final class QueryPlaceholderSupplier implements b0_2<String> {

    public static final QueryPlaceholderSupplier INSTANCE = new QueryPlaceholderSupplier();

    @Override
    public String get() {
        // Same bind marker on every call; pair each with one argument.
        return "?";
    }
}
