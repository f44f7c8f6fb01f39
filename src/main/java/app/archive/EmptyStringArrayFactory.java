package app.archive;

import util.function.o_2;

public final class EmptyStringArrayFactory implements o_2<String[]> {
    public static final o_2<String[]> instance = new EmptyStringArrayFactory();

    @Override
    public String[] a(int value) {
        // Returns an array of the requested length with every slot null.
        return new String[value];
    }
}
