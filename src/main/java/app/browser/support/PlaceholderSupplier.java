/*
 * Supplies the SQL parameter placeholder "?"; SongLoader generates one for each requested id to
 * build its IN clause.
 */
package app.browser.support;

import com.annimon.stream.function.Supplier;

public final class PlaceholderSupplier implements Supplier
{
    public static final PlaceholderSupplier INSTANCE = new PlaceholderSupplier();

    @Override
    public Object get()
    {
        final String[] projection = SongLoader.DEFAULT_PROJECTION;
        return "?";
    }
}
