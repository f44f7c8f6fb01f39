/*
 * Supplies the fixed text "?" wherever a Supplier of character sequences is required.
 */
package app.playlist4;

import com.annimon.stream.function.Supplier;

public final class PlaceholderSupplier implements Supplier<CharSequence> {
    public static final PlaceholderSupplier INSTANCE = new PlaceholderSupplier();

    @Override
    public final CharSequence get() {
        return "?";
    }
}
