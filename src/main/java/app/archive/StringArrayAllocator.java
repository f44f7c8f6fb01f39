package app.archive;

import util.function.o_2;

public final class StringArrayAllocator implements o_2<String[]> {
    public static final o_2<String[]> instance = new StringArrayAllocator();

    @Override
    public String[] a(int value) {
        // Fresh array each call; its length equals value and its slots are null.
        return new String[value];
    }
}
