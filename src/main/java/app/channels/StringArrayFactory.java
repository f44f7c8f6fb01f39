/*
 * Array generator that returns a String array of the requested length, used by
 * ChannelListFragment's static initializer.
 */
package app.channels;

import com.annimon.stream.function.IntFunction;

public final class StringArrayFactory implements IntFunction<String[]> {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();
    @Override
    public final String[] apply(final int x) {
        return new String[x];
    }
}
