package app.browser.support;

/**
 * Supplies "?" on every call, one per ID in SongLoader's IN clause.
 */
public final class PlaceholderSupplier implements w1.b0_2
{
    public static final PlaceholderSupplier INSTANCE = new PlaceholderSupplier();

    @Override
    public Object get()
    {
        final String[] projection = SongLoader.projection2;
        return "?";
    }
}
