package app.archive.segments;

import util.function.o_2;

public final class ArgumentArrayFactory3 implements o_2<String[]> {

    public static final ArgumentArrayFactory3 INSTANCE = new ArgumentArrayFactory3();

    @Override
    public String[] a(int size) {
        // Returns a new String array sized exactly as requested.
        return new String[size];
    }
}
