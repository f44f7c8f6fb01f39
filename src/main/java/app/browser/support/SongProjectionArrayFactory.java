/*
 * An array factory that returns a String array of the requested length; SongLoader's static block
 * uses it so its projection can be cast to String[].
 */
package app.browser.support;

import com.annimon.stream.function.IntFunction;

public final class SongProjectionArrayFactory implements IntFunction
{
    public static final SongProjectionArrayFactory INSTANCE = new SongProjectionArrayFactory();

    @Override
    public Object apply(int value)
    {
        final String[] projection = SongLoader.DEFAULT_PROJECTION;
        return new String[value];
    }
}
