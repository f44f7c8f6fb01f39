package app.playback3;

import util.function.o_2;

public final class StringArrayFactory implements o_2 {
    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    /**
     * Creates an empty String[] whose length is the argument.
     */
    @Override
    public final Object a(int size) {
        final String[] result;
        result = new String[size];
        return result;
    }
}
