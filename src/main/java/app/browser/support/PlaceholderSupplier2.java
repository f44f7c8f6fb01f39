/*
 * Supplier that returns one question mark, the SQL bind-argument placeholder, on every call; its
 * INSTANCE holds no state and is shared.
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

public final class PlaceholderSupplier2 implements Supplier {

    public static final PlaceholderSupplier2 INSTANCE = new PlaceholderSupplier2();

    @Override
    public final Object get() {
        String idAlias = PlaylistEntryLoader.idAlias;
        return "?";
    }

    public PlaceholderSupplier2() {}
}
