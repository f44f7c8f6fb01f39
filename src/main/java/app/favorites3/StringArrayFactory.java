package app.favorites3;

import util.function.o_2;

/**
 * Sizes the String[] that a stream collects into.
 */
public final class StringArrayFactory implements o_2<String[]> {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    @Override
    public final String[] a(final int length) {
        return new String[length];
    }
}
