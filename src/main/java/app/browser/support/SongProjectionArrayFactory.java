package app.browser.support;

/**
 * Returns a new String array of exactly the requested length.
 */
public final class SongProjectionArrayFactory implements w1.o_2
{
    public static final SongProjectionArrayFactory INSTANCE = new SongProjectionArrayFactory();

    @Override
    public Object a(int value)
    {
        final String[] projection = SongLoader.projection2;
        return new String[value];
    }
}
