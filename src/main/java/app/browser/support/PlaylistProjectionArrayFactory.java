/*
 * An array factory for stream toArray calls that returns a String array of the requested length,
 * so PlaylistEntryLoader can cast its projection to String[].
 */
package app.browser.support;

import com.annimon.stream.function.IntFunction;

public final class PlaylistProjectionArrayFactory implements IntFunction
{
    public static final PlaylistProjectionArrayFactory INSTANCE = new PlaylistProjectionArrayFactory();

    @Override
    public Object apply(int value)
    {
        final String alias = PlaylistEntryLoader.idAlias;
        return new String[value];
    }
}
