package app.actions;

import util.function.o_2;

public final class StringArrayFactory implements o_2 {

    public static final StringArrayFactory INSTANCE = new StringArrayFactory();

    /**
     * Array factory returning a String array of the requested size.
     */
    @Override
    public final Object a(int size) {
        return new String[size];
    }

}
