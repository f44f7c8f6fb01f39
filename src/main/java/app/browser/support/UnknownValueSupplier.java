package app.browser.support;

/**
 * Supplies "?" on every call, one per requested ID placeholder.
 */
public final class UnknownValueSupplier implements w1.b0_2
{
    public static final UnknownValueSupplier INSTANCE = new UnknownValueSupplier();

    @Override
    public Object get()
    {
        final String[] projection = EntryLoader.projection;
        return "?";
    }
}
