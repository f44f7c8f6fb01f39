/*
 * Yields the SQL bind placeholder "?" on each call and holds no state between calls.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class SqlPlaceholderSupplier implements Supplier<String> {

    public static final SqlPlaceholderSupplier INSTANCE = new SqlPlaceholderSupplier();

    @Override
    public String get() {
        return "?";
    }
}
