package app.json;

import t.h_2;

import util.function.IntFunction;

public final class ArrayKeyAccessor implements IntFunction<String> {
    public final h_2 source;

    public ArrayKeyAccessor(h_2 source) {
        this.source = source;
    }

    @Override
    public String apply2(int i) {
        // Keys sit at the even slots of the map's backing array
        return (String) source.c[i << 1];
    }
}
