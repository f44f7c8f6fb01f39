/*
 * Array generator for stream toArray: given a length, it returns a new String array of that size.
 */
package app.notification;

import com.annimon.stream.function.IntFunction;

public final class ChannelArrayFactory implements IntFunction {
    public static final ChannelArrayFactory INSTANCE = new ChannelArrayFactory();

    @Override
    public String[] apply(int value) {
        return new String[value];
    }
}
