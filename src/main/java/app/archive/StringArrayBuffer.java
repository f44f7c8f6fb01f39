package app.archive;

import util.function.o_2;

public final class StringArrayBuffer implements o_2<String[]> {
    public static final o_2<String[]> instance = new StringArrayBuffer();

    @Override
    public String[] a(int count) {
        // New array sized by count, with all slots null.
        return new String[count];
    }
}
