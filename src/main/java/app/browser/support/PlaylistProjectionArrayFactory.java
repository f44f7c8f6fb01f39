package app.browser.support;

/**
 * Returns a new String array of exactly the requested length.
 */
public final class PlaylistProjectionArrayFactory implements w1.o_2
{
    public static final PlaylistProjectionArrayFactory INSTANCE = new PlaylistProjectionArrayFactory();

    @Override
    public Object a(int value)
    {
        final String alias = PlaylistEntryLoader.idAlias;
        return new String[value];
    }
}
