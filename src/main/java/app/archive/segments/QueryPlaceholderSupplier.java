/*
 * Supplies a single "?" placeholder on every call, for repeating into a selection.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class QueryPlaceholderSupplier implements Supplier<String> {

    public static final QueryPlaceholderSupplier INSTANCE = new QueryPlaceholderSupplier();

    @Override
    public String get() {
        return "?";
    }
}
