package app.util2;

import j1.b_2;

import util.function.i_2;

public final class MapLookupFunction implements i_2 {
    public final b_2 source;

    @Override
    public final Object apply(Object o) {
        j1.d_2 key = (j1.d_2) o;
        return key == null ? source.e : (b_2.e_2) source.c.get(key);
    }

    public MapLookupFunction(b_2 source) {
        this.source = source;
    }
}
