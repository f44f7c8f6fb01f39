/*
 * Supplies the selection placeholder "?" on every call, so any number of repeats yields identical
 * strings.
 */
package app.archive.segments;

import com.annimon.stream.function.Supplier;

public final class SelectionPlaceholderSupplier implements Supplier<String> {

    public static final SelectionPlaceholderSupplier INSTANCE = new SelectionPlaceholderSupplier();

    @Override
    public String get() {
        return "?";
    }
}
