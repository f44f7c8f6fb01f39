/*
 * Supplies one "?" placeholder per call, for building selection strings by repetition.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class PlaceholderSupplier implements Supplier<String> {

    public static final PlaceholderSupplier INSTANCE = new PlaceholderSupplier();

    @Override
    public String get() {
        return "?";
    }
}
