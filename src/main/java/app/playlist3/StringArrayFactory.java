package app.playlist3;

import util.function.o_2;

/**
 * Creates {@link java.lang.String} array instances.
 */
public final class StringArrayFactory implements o_2 {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();


    @Override
    public final Object a(int value) {
        // Returns a String array of exactly the requested length, with all elements null.
        return new String[value];
    }
}
